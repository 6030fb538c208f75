package com.lorrazo.xlib.util;

import java.util.HashMap;

/**
 * 文件类型管理器(单例)
 */
public class XFileType {
	/** 静态唯一实例 */
	private static XFileType instance = null;
	
	/** 文件后缀名 */
	private HashMap<String, String> typeMap = null;

	/**
	 * 获取XFileType实例
	 */
	public static XFileType getInstance() {
		if (instance == null) {
			instance = new XFileType();
		}
		return instance;
	}

	/**
	 * 构造实例
	 */
	private XFileType() {
		// Lookups match these keys exactly, so callers must pass the extension lowercased with its
		// leading dot; ".MP4" or "mp4" find nothing.
		typeMap = new HashMap<String, String>(16);
		
		typeMap.put(".mp4", "video");
		typeMap.put(".3gp", "video");
		typeMap.put(".wmv", "video");
		typeMap.put(".mov", "video");
		typeMap.put(".flv", "video");
		typeMap.put(".m3u8", "video");
		
		typeMap.put(".mp3", "audio");
		typeMap.put(".mid", "audio");
		typeMap.put(".wma", "audio");
		typeMap.put(".wav", "audio");

		typeMap.put(".pdf", "application/pdf");
		typeMap.put(".doc", "application/msword");
		typeMap.put(".docx", "application/msword");
		typeMap.put(".xls", "application/vnd.ms-excel");
		typeMap.put(".xlsx", "application/vnd.ms-excel");         
		typeMap.put(".ppt", "application/vnd.ms-powerpoint");
		typeMap.put(".pptx", "application/vnd.ms-powerpoint");
	}
	
	/**
	 * 获取指定后缀名的文件类型(video, audio等)
	 * @param ext 后缀名(如：.mp4)
	 * @return 对应的文件类型,没有对应值时返回null
	 */
	public String getMediaType(String ext) {
		return typeMap.get(ext);
	}

	/**
	 * 获取指定后缀名的MIME类型
	 * @param ext 后缀名(如：.mp4)
	 * @return 对应的MIME类型(无法识别时,返回"&lowast;/&lowast;")
	 */
	public String getMimeType(String ext) {
		String s = typeMap.get(ext);
		if (s != null) {
			if (s.indexOf('/') < 0) s += "/*";
		} else {
			s = "*/*";
		}
		return s;
	}
}
