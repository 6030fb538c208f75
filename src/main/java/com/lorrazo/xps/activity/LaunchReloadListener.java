/*
 * Dialog button handler that sends the launch activity straight to its home screen, ignoring the
 * button index.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchReloadListener implements DialogInterface.OnClickListener {

    final Launch launch;

    LaunchReloadListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.enterHomeDirectly();
    }
}
