/*
 * Sends clicks on the image reader's back control to the reader's back action.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class ImageReaderBackListener implements View.OnClickListener {
    final ImageReader reader;

    ImageReaderBackListener(ImageReader reader) {
        this.reader = reader;
    }

    public final void onClick(View view) {
        reader.back();
    }
}
