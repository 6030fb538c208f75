/*
 * Dialog button handler that shows the launch screen's login form, whatever button index is
 * passed.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchDialogOkListener implements DialogInterface.OnClickListener {
    final Launch launch;

    LaunchDialogOkListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.showLoginForm();
    }
}
