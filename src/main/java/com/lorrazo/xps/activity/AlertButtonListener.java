/*
 * Turns a press on one of up to three alert dialog buttons into a reply for the document core. The
 * dialog's button constant picks a slot of the pressed array, that value is stored on the alert
 * and sent back, and the alert loop is restarted. Nothing is sent once the reader has stopped
 * alerts.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.artifex.mupdfdemo.MuPDFAlert;
import com.artifex.mupdfdemo.MuPDFAlert.ButtonPressed;

final class AlertButtonListener implements DialogInterface.OnClickListener{

    final AlertTask alertTask;
    final MuPDFAlert alert;
    final ButtonPressed pressed[];

    AlertButtonListener(AlertTask alertTask, MuPDFAlert alert, ButtonPressed pressed[]){
        this.alertTask = alertTask;
        this.alert = alert;
        this.pressed = pressed;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Cleared before the active check, so the reader drops a dismissed dialog even when alerts
        // are off.
        alertTask.reader.alertDialog = null;
        if (alertTask.reader.alertsActive) {
            int index=0;
            switch (which) {
                // BUTTON1 to BUTTON3 map to slots 0 to 2, and any other value leaves index at 0,
                // so pressed must hold an entry for every button shown.
                case AlertDialog.BUTTON1: index=0; break;
                case AlertDialog.BUTTON2: index=1; break;
                case AlertDialog.BUTTON3: index=2; break;
            }
            alert.buttonPressed = pressed[index];
            alertTask.reader.core.replyToAlert(alert);
            alertTask.reader.restartAlerts();
        }
    }
}
