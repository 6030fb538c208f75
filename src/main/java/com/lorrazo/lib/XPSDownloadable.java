/*
 * Item that can be downloaded: exposes its url and target file, holds progress, size and a
 * listener, and takes finish or failure notices.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

public interface XPSDownloadable {

	/**
	 * Four distinct download state codes, numbered 0 to 3.
	 */
	static final int FLAG_NOT_DOWNLOAD = 0;
	static final int FLAG_DOWNLOADED = 1;
	static final int FLAG_DOWNLOAD_FAILED = 2;
	static final int FLAG_DOWNLOADING = 3;
	
	void setDownloadProgress(int progress);
	int getDownloadProgress();
	
	void setDownloadSize(int size);
	int getDownloadSize();
	
	String getUrl();
	String getFile();
	
	void downloadFinish();
	void downloadFail(XException error);
	
	void setDownloadListener(XPSDownloadListener listener);
	XPSDownloadListener getDownloadListener();
	
	int getDownloadFlag();
	
	boolean isEqualObject(Object obj);
	
}
