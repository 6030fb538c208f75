/*
 * Waits off the main thread for the next alert from the document core, then shows it as a dialog
 * on the reader. The result is null when the reader's alertsActive flag is off, and then nothing
 * is shown. The dialog is created from the reader's dialogBuilder and kept in reader.alertDialog.
 * Button presses go to an AlertButtonListener and cancelling goes to an AlertCancelListener; both
 * receive this task and the alert.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.MuPDFAlert;
import com.artifex.mupdfdemo.MuPDFAlert.ButtonPressed;

import com.lorrazo.xps.R;

final class AlertTask extends AsyncTask<Void,Void,MuPDFAlert> {

    final PdfReader reader;

    AlertTask(PdfReader reader) {
        this.reader = reader;
    }

    @Override
    protected final MuPDFAlert doInBackground(Void... arg0) {
        // Returning null when alerts are off avoids blocking in waitForAlert, and onPostExecute
        // then returns early.
        return !reader.alertsActive ? null : reader.core.waitForAlert();
    }

    @Override
    protected final void onPostExecute(MuPDFAlert result) {
        final MuPDFAlert alert = result;
        if (alert == null)
            return;
        // Slot i holds the choice for dialog button i+1, and unused slots stay None. The listener
        // gets this same array before it is filled, so it sees the values written below.
        final ButtonPressed pressed[] = new ButtonPressed[3];
        for(int i = 0; i<pressed.length; i++)
            pressed[i] = ButtonPressed.None;
        AlertButtonListener listener = new AlertButtonListener(this,alert,pressed);
        reader.alertDialog = reader.dialogBuilder.create();
        reader.alertDialog.setTitle(alert.title);
        reader.alertDialog.setMessage(alert.message);
        // The icon type is not shown
        switch (alert.iconType)
        {
            case Error:
                break;
            case Warning:
                break;
            case Question:
                break;
            case Status:
                break;
        }
        switch (alert.buttonGroupType)
        {
            // There is no break here, so OkCancel adds Cancel in slot 1 and then falls through to
            // add Ok in slot 0.
            case OkCancel:
                reader.alertDialog.setButton(AlertDialog.BUTTON2,reader.getString(R.string.cancel),listener);
                pressed[1] = ButtonPressed.Cancel;
            case Ok:
                reader.alertDialog.setButton(AlertDialog.BUTTON1,reader.getString(R.string.ok),listener);
                pressed[0] = ButtonPressed.Ok;
                break;
            // This also falls through: Cancel goes in slot 2, then the YesNo case fills slots 0
            // and 1.
            case YesNoCancel:
                reader.alertDialog.setButton(AlertDialog.BUTTON3,reader.getString(R.string.cancel),listener);
                pressed[2] = ButtonPressed.Cancel;
            case YesNo:
                reader.alertDialog.setButton(AlertDialog.BUTTON1,reader.getString(R.string.yes),listener);
                pressed[0] = ButtonPressed.Yes;
                reader.alertDialog.setButton(AlertDialog.BUTTON2,reader.getString(R.string.no),listener);
                pressed[1] = ButtonPressed.No;
                break;
            default:
                break;
        }
        reader.alertDialog.setOnCancelListener(new AlertCancelListener(this,alert));
        reader.alertDialog.show();
    }
}
