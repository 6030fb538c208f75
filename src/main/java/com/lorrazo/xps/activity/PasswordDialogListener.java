/*
 * On confirming the password dialog, checks the typed text with the document core. A match sets up
 * the reader with the saved bundle; otherwise the prompt is shown again with the same bundle.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class PasswordDialogListener implements DialogInterface.OnClickListener {
    final PdfReader reader;
    final Bundle bundle;

    PasswordDialogListener(PdfReader reader, Bundle bundle) {
        this.reader = reader;
        this.bundle = bundle;
    }
    public final void onClick(DialogInterface dialog, int which) {
        if (reader.core.authenticatePassword(reader.passwordInput.getText().toString()))
            reader.setupReader(bundle);
        else
            reader.askPassword(bundle);
    }
}
