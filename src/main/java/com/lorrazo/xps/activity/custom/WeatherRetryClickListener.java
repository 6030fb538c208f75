/*
 * Handles a tap on the home page's weather icon: without a city id it shows loading and starts
 * location, switching to the city fallback with a toast if location cannot start; with a city id
 * it just refreshes.
 */
package com.lorrazo.xps.activity.custom;

import android.view.View;
import android.widget.Toast;

import com.lorrazo.xps.R;

/**
 * 天气预报重试点击监听器
 *
 */
final class WeatherRetryClickListener implements View.OnClickListener {
	
	final ZhgdHome home;
	
	WeatherRetryClickListener(final ZhgdHome parent) {
		home = parent;
	}

	public void onClick(View view) {
		final View weatherView = home.findViewById(R.id.weatherPanel);
		if(null == home.weatherData.getCityId()) {
			home.setUpdateIndicator(true);
			if( !home.weatherData.startLocation(home, weatherView)) {
				home.weatherData.enableCityFallback();
				Toast.makeText(home, R.string.locationFailed, Toast.LENGTH_LONG).show();
				home.refreshData(null);
			}
		} else {
			home.refreshData(null);
		}
	}
}
