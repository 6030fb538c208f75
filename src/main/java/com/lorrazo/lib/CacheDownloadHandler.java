/*
 * Handler that passes a CacheFinishEvent taken from a message to its listener: downloadFinish when
 * the event has no error, downloadFail otherwise. Events without a listener are dropped.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

class CacheDownloadHandler extends Handler {

	final XPSDataCacheThread thread;
	CacheDownloadHandler(XPSDataCacheThread t) {
		thread = t;
	}
	@Override
	public void handleMessage(Message msg) {
		final CacheFinishEvent event = (CacheFinishEvent)msg.obj;
		if (event != null && event.listener != null) {
			if (event.error == null) {
				event.listener.downloadFinish(event.data);
			} else {
				event.listener.downloadFail(event.data, event.error);
			}
		}
	}
}
