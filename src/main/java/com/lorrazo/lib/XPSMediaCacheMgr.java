/*
 * Maps cache keys to files in a media folder under the configured cache path. Each file is named
 * by the MD5 of its key plus the key's short extension. The instance is a lazily created
 * singleton, and dirCreated limits the folder check to one run until reset.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XCoder;

import java.io.File;

public class XPSMediaCacheMgr {
	private boolean dirCreated=false;
	private static XPSMediaCacheMgr instance;
	
	public synchronized static XPSMediaCacheMgr getInstance(){
		if (instance == null)
			instance = new XPSMediaCacheMgr();
		return instance;
	}
	
	public void reset(){
		dirCreated = false;
	}
	
	
	public String getMediaPath(String inCacheFile){
		StringBuilder buff = new StringBuilder(256);
		// The cache path is joined to "media" without a separator, so the folder ends up inside it
		// only if the configured path ends with one.
		buff.append(XPSService.getInstance().getConfig().getCachePath());
		buff.append("media");
		if (!dirCreated){
			dirCreated=true;
			File file = new File(buff.toString());
			if (!file.exists()) file.mkdir();
		}
		
		buff.append(File.separator);
		buff.append(XCoder.getInstance().getMD5(inCacheFile));
		int tempIndex = inCacheFile.lastIndexOf('.');//处理文件名后缀
		// The extension is kept only when the dot is not the first character and the suffix, dot
		// included, is at most five characters. For example, "a/b.jpeg" keeps ".jpeg", while
		// "x.backup" keeps none.
		if (tempIndex>0 && inCacheFile.length()-tempIndex<6) buff.append(inCacheFile.substring(tempIndex));
		return buff.toString();
	}
	
	public String getMediaFile(String inCacheFile){
		String temp = getMediaPath(inCacheFile);
		File file = new File(temp);
		// Returns null when nothing is stored for this key yet.
		if (!file.exists()) temp = null;
		file = null;
		return temp;
	}
	

	
	/**
	 * Deletes only the plain files directly inside the folder. Subfolders, the folder itself and
	 * dirCreated are left as they are.
	 */
	public void clear(){
		StringBuilder buff = new StringBuilder(256);
		buff.append(XPSService.getInstance().getConfig().getCachePath());
		buff.append("media");
		File folder = new File(buff.toString());
		if (folder.exists()){
			File[] files = folder.listFiles();
			for(File f : files){
				if (f.isFile()) f.delete();
			}
			files = null;
		}
		folder = null;		
	}
	
}
