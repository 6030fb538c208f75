/*
 * On click, asks the service for the data matching type 1 and the bar's home label, wraps it in an
 * XPSDataIntent and starts it for a result.
 */
package com.lorrazo.xps.bar;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.activity.XPSDataIntent;

final class OpenDataListener implements View.OnClickListener {
    final NavigationBar owner;

    OpenDataListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View target) {
        XPSDataIntent intent = new XPSDataIntent(owner.activity,
                XPSService.getInstance().getData(1, owner.homeLabel));
        // Request code 1 is the value the activity's onActivityResult gets back.
        owner.activity.startActivityForResult(intent, 1);
    }
}
