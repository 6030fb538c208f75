/*
 * Forwards mobile data connection changes to DataService as a boolean: true only for
 * DATA_CONNECTED, false for any other state.
 */
package com.lorrazo.push.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** 数据连接状态变化时通知服务 */
final class PhoneListener extends PhoneStateListener {
	final DataService service;

	PhoneListener(DataService service) {
		this.service = service;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		service.onNetworkState(state == TelephonyManager.DATA_CONNECTED);
	}
}
