/*
 * Dialog button handler that finishes the reader activity; the button index is ignored, so any
 * button closes it.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class FinishDialogListener implements DialogInterface.OnClickListener{

    final PdfReader reader;

    FinishDialogListener(PdfReader reader){
        this.reader = reader;
    }

    public final void onClick(DialogInterface dialog, int which) {
        reader.finish();
    }

}
