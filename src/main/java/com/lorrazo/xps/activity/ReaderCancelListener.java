/*
 * Closes the reader activity when its dialog is cancelled, for example by the back key.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

final class ReaderCancelListener implements DialogInterface.OnCancelListener {
    
    final BookReader reader;
    
    ReaderCancelListener(BookReader r) {
        reader = r;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        reader.finish();
    }

}
