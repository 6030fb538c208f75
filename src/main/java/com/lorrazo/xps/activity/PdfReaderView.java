/*
 * Reader view that keeps the page label and seek bar in step with the shown page; taps toggle the
 * reader's controls and any document motion hides them.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;

import com.artifex.mupdfdemo.MuPDFReaderView;

final class PdfReaderView extends MuPDFReaderView {

    final PdfReader reader;

    PdfReaderView(PdfReader reader,Activity activity) {
        super(activity);
        this.reader = reader;
    }

    @Override
    protected final void onMoveToChild(int i) {
        // Skips the update while no core is set, since countPages needs it.
        if (reader.core == null)
            return;
        reader.pageLabel.setText(String.format("%d / %d", i + 1,reader.core.countPages()));
        // The last page sits at the bar's end, e.g. 5 pages at scale 10 give max 40, and page
        // index 2 gives progress 20.
        reader.seekBar.setMax((reader.core.countPages()-1)*reader.seekScale);
        reader.seekBar.setProgress(i*reader.seekScale);
        super.onMoveToChild(i);
    }

    @Override
    protected final void onTapMainDocArea() {
        if (!reader.buttonsVisible)
            reader.showButtons();
        else
            reader.hideButtons();
    }

    @Override
    protected final void onDocMotion() {
        reader.hideButtons();
    }

}
