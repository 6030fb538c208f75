/*
 * Opens the service's setting channel in a new data screen each time the attached view is clicked.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.lib.XPSService;

final class WP7SettingClickListener implements View.OnClickListener {
  
  final WP7Activity activity;

  WP7SettingClickListener(WP7Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    new XPSDataIntent(activity, XPSService.getInstance().getSettingChannel()).launch(activity);
  }
}
