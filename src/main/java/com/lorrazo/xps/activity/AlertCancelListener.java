/*
 * Handles a cancelled alert dialog by replying to the core with no button pressed and restarting
 * the alert loop. It works like the button listener but carries no button choice, and the reply is
 * skipped once alerts are no longer active.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

import com.artifex.mupdfdemo.MuPDFAlert;
import com.artifex.mupdfdemo.MuPDFAlert.ButtonPressed;

final class AlertCancelListener implements DialogInterface.OnCancelListener{
    final AlertTask alertTask;
    final MuPDFAlert alert;

    AlertCancelListener(AlertTask alertTask, MuPDFAlert alert){
        this.alertTask = alertTask;
        this.alert = alert;
    }

    public final void onCancel(DialogInterface dialog) {
        alertTask.reader.alertDialog = null;
        if (alertTask.reader.alertsActive) {
            alert.buttonPressed = ButtonPressed.None;
            alertTask.reader.core.replyToAlert(alert);
            alertTask.reader.restartAlerts();
        }
    }

}
