/*
 * Dialog button handler that closes the reader activity; which is ignored, so any button closes
 * it.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener{

    final PdfReader reader;

    ExitOnClickListener(PdfReader reader){
        this.reader = reader;
    }

    public final void onClick(DialogInterface dialog, int which) {
        reader.finish();
    }

}
