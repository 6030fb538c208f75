/*
 * Turns TaskEvent messages into calls on the downloadable's listener by arg1: 1 start, 2 finish, 3
 * fail with the event's error, 4 progress with arg2. Code 5 stores arg2 as the download size and
 * is checked before the listener, so it works even without a listener.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

class DownloaderHandler extends Handler {
	final XPSDownloader downloader;
	DownloaderHandler(XPSDownloader d) {
		downloader = d;
	}
	@Override
	public void handleMessage(Message msg) {
		final TaskEvent event = (TaskEvent)msg.obj;
		final XPSDownloadable downloadable = event.downloadable;
		if (downloadable == null) {
			return;
		}
		final XPSDownloadListener listener = downloadable.getDownloadListener();
		if (5 == msg.arg1) {
			downloadable.setDownloadSize(msg.arg2);
			return;
		}
		
		if (listener == null) {
			return;
		}
		
		if (4 == msg.arg1) {
			listener.downloadProgress(downloadable, msg.arg2);
		} else if (1 == msg.arg1) {
			listener.downloadStart(downloadable);
		} else if (2 == msg.arg1) {
			listener.downloadFinish(downloadable);
		} else if (3 == msg.arg1) {
			listener.downloadFail(downloadable, event.error);
		} else if (5 == msg.arg1) {
			downloadable.setDownloadSize(msg.arg2);
		}
	}

}
