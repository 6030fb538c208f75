/*
 * Click handler that builds a data intent for the service's settings channel and launches it from
 * the squares activity; the clicked view is ignored.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.lib.XPSService;

final class SquaresSettingClickListener implements View.OnClickListener {

    final SquaresActivity activity;

    SquaresSettingClickListener(SquaresActivity activity){
        this.activity = activity;
    }

    public final void onClick(View v) {
        XPSDataIntent intent = new XPSDataIntent(activity,
                XPSService.getInstance().getSettingChannel());
        intent.launch(activity);
    }
}
