/*
 * On click, wraps the service's setting channel in an XPSDataIntent and starts it for a result
 * from the bar's activity.
 */
package com.lorrazo.xps.bar;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.activity.XPSDataIntent;

final class OpenSettingsChannelListener implements View.OnClickListener {
    final NavigationBar owner;

    OpenSettingsChannelListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View target) {
        XPSDataIntent intent = new XPSDataIntent(owner.activity,
                XPSService.getInstance().getSettingChannel());
        // OpenDataListener also uses request code 1, so results from both launches come back under
        // that code.
        owner.activity.startActivityForResult(intent, 1);
    }
}
