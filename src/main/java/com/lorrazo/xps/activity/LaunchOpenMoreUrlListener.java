/*
 * Dialog button handler that opens the launch activity's urlToOpen in a browser, then finishes the
 * launch activity.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchOpenMoreUrlListener implements DialogInterface.OnClickListener {

    final Launch launch;

    LaunchOpenMoreUrlListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        XPSDataIntent.openInBrowser(launch, launch.urlToOpen);
        launch.finish();
    }
}
