/*
 * Opens the weather screen for the city id held by the grid activity's ad banner.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.view.View;

import com.lorrazo.xps.activity.custom.WeatherActivity;

final class GridWeatherClickListener implements View.OnClickListener {

    final GridActivity activity;

    GridWeatherClickListener(GridActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(activity, WeatherActivity.class);
        intent.putExtra("w_cityid", activity.adBanner.getCityId());
        // Uses request code 1, so the grid activity's result callback sees 1 when the weather
        // screen returns.
        activity.startActivityForResult(intent, 1);
    }
}
