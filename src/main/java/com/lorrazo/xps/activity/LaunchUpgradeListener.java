/*
 * Handles the upgrade dialog's accept choice: if the checkbox is ticked, it records the current
 * version as ignored, then opens the configured upgrade URL in a browser and closes the launch
 * activity.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.R;

final class LaunchUpgradeListener implements DialogInterface.OnClickListener {
    final Launch launch;

    LaunchUpgradeListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        CheckBox checkbox = (CheckBox) ((AlertDialog) dialoginterface).findViewById(R.id.auto_login);
        if (checkbox.isChecked()) {
            XPSConfig config = XPSService.getInstance().getConfig();
            config.setConfig("upgrade_prompt_ignore", config.AppVersion);
        }
        XPSDataIntent.openInBrowser(launch, XPSService.getInstance().getConfig().getUpgradeUrl());
        // Unlike the ignore path, the launch screen is finished here instead of entering home.
        launch.finish();
    }
}
