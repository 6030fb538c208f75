/*
 * Opens the service's settings channel when the settings button on the home is tapped.
 */
package com.lorrazo.xps.activity.custom;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.activity.XPSDataIntent;

/**
 * 设置按钮点击监听器
 *
 */
final class SettingsClickListener implements View.OnClickListener {
	
	final ZhgdHome home;
	
	SettingsClickListener(final ZhgdHome parent) {
		home = parent;
	}

	public final void onClick(View view) {
		// Started for a result under request code 1 instead of a plain launch.
		new XPSDataIntent(home, XPSService.getInstance().getSettingChannel())
				.launchForResult(home, 1);
	}
}
