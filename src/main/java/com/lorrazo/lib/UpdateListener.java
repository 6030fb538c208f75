/*
 * Listens to XPSService background updates, and only when an update needs a full refresh sends a
 * local broadcast of Res.ACTION_CONFIG_UPDATED through the service's context. The finish and
 * failure callbacks do nothing.
 */
package com.lorrazo.lib;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XException;

/** 后台更新配置: 有更新时广播通知 */
class UpdateListener implements XPSDataListener.UpdatedListener {
	final XPSService service;

	UpdateListener(XPSService service) {
		this.service = service;
	}

	public void dataDidFinish(int dataState) {
	}

	public void dataDidFail(XException e) {
	}

	public void dataDidUpdated(boolean needFullRefresh) {
		if (needFullRefresh)
			LocalBroadcastManager.getInstance(service.getContext()).sendBroadcast(new Intent(Res.ACTION_CONFIG_UPDATED));
	}
}
