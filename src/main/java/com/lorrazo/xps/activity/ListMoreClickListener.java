/*
 * Builds a temporary channel with uiType 8 whose link is the current channel's moreUrl parameter.
 * It opens that channel with request code 1.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSChannel;

final class ListMoreClickListener implements View.OnClickListener {

    final ListActivity activity;

    ListMoreClickListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        XPSChannel channel = new XPSChannel();
        channel.uiType = 8;
        channel.link = ((XPSChannel) activity.getData()).uiParams.getString("moreUrl");
        XPSDataIntent xpsdataintent = new XPSDataIntent(activity, channel);
        xpsdataintent.launchForResult(activity, 1);
    }
}
