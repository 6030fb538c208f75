/*
 * Listens for the TO_CLOSE local broadcast and finishes its delegate's activity after
 * unregistering itself, except for tab-chain pages when the broadcast carries x_home.
 */
package com.lorrazo.xps.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关闭页面广播接收器<br>
 * 收到关闭消息时结束所绑定的页面
 *
 */
final class CloseReceiver extends BroadcastReceiver {
	/**
	 * 所属的{@link ActivityDelegate}
	 */
	final ActivityDelegate host;
	
	CloseReceiver(ActivityDelegate host) {
		super();
		this.host = host;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lorrazo.xps.TO_CLOSE".equals(action)) {
			//关闭页面
			if (host.isInTabChain() == false ||
					intent.hasExtra("x_home") == false) {
				host.unregisterCloseReceiver();
				host.activity.finish();
			}
		}
	}
}
