/*
 * Dialog button handler that submits login again through the launch activity, passing 2 as the
 * argument.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchDialogRetryListener implements DialogInterface.OnClickListener {
    final Launch launch;

    LaunchDialogRetryListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.submitLogin(2);
    }
}
