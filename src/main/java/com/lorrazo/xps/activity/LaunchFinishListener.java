/*
 * Dialog button handler that closes the launch activity, ignoring which button was pressed.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchFinishListener implements DialogInterface.OnClickListener {
    final Launch launch;

    LaunchFinishListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.finish();
    }
}
