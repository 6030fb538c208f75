/*
 * Opens the about page by building a channel with ui type 8 whose link is the configured about-us
 * URL, then wrapping it in an XPSDataIntent launched from the bar's activity.
 */
package com.lorrazo.xps.bar;

import android.view.View;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.activity.XPSDataIntent;

final class OpenAboutListener implements View.OnClickListener {
    final NavigationBar owner;

    OpenAboutListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View target) {
        XPSChannel channel = new XPSChannel();
        channel.uiType = 8;
        channel.link = XPSService.getInstance().getConfig()
                .getAboutusUrl();
        // A new channel is built on each click, so the URL is read from config again every time.
        XPSDataIntent intent = new XPSDataIntent(owner.activity, channel);
        intent.launch(owner.activity);
    }
}
