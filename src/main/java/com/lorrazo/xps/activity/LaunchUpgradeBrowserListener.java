/*
 * Dialog button handler that opens the configured upgrade URL with a VIEW intent, then finishes
 * the launch activity.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorrazo.lib.XPSService;

final class LaunchUpgradeBrowserListener implements DialogInterface.OnClickListener {

    final Launch launch;

    LaunchUpgradeBrowserListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        // The URL is read from the shared service's config at click time, not when the dialog was
        // built.
        String s = XPSService.getInstance().getConfig().getUpgradeUrl();
        Uri uri = Uri.parse(s);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        launch.startActivity(intent);
        launch.finish();
    }
}
