/*
 * Reloads the weather activity's data when its refresh control is tapped, passing true to
 * loadData.
 */
package com.lorrazo.xps.activity.custom;

import android.view.View;

/**
 * 天气刷新点击监听器
 *
 */
final class WeatherRefreshClickListener implements View.OnClickListener {
	
	final WeatherActivity activity;
	
	WeatherRefreshClickListener(WeatherActivity _activity) {
		activity = _activity;
	}

	public final void onClick(View v) {
		activity.loadData(true);
	}
}
