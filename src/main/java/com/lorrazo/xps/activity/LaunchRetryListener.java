/*
 * Dialog button handler that asks the launch activity to retry its login, ignoring the button
 * index.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchRetryListener implements DialogInterface.OnClickListener {

    final Launch launch;

    LaunchRetryListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.retryLogin();
    }
}
