/*
 * Click handler that calls PdfReader.toggleShareMode on its reader, whatever view was clicked.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class ToggleChromeListener implements View.OnClickListener {
    final PdfReader reader;

    ToggleChromeListener(PdfReader reader) {
        this.reader = reader;
    }

    public final void onClick(View v) {
        PdfReader.toggleShareMode(reader);
    }
}
