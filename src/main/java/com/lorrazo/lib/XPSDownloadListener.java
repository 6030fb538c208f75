/*
 * Callback receiving the stages of a download, start, progress, finish or failure, with the item
 * concerned.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

public interface XPSDownloadListener {

	void downloadStart(XPSDownloadable download);
	void downloadProgress(XPSDownloadable download, int progress);
	void downloadFinish(XPSDownloadable download);
	void downloadFail(XPSDownloadable download, XException error);
}
