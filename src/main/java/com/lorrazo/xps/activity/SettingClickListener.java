/*
 * Click handler that calls SettingActivity.logoutAndRelaunch for its activity, whatever view was
 * clicked.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class SettingClickListener implements View.OnClickListener {
    final SettingActivity activity;

    SettingClickListener(SettingActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SettingActivity.logoutAndRelaunch(activity);
    }

}
