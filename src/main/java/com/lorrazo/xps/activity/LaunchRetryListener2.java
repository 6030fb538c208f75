package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class LaunchRetryListener2 implements DialogInterface.OnClickListener {
    final Launch launch;

    LaunchRetryListener2(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        launch.retryLogin();
    }
}
