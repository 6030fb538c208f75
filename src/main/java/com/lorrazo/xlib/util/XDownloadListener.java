package com.lorrazo.xlib.util;

/**
 * 下载的监听器接口
 */
public interface XDownloadListener extends XListener {
	/**
	 * 下载完成
	 * @param filter       下载的标记(任意对象)
	 */
	void downloadFinish(final Object filter);
	
	/**
	 * 下载失败
	 * @param filter       下载的标记(任意对象)
	 * @param e            异常
	 */
	void downloadFail(final Object filter, XException e);
}
