/*
 * Maps seek bar progress to pages: each page spans seekScale units, and adding half a scale rounds
 * to the nearest page, e.g. scale 10 and progress 15 give (15+5)/10 = 2.
 */
package com.lorrazo.xps.activity;

import android.widget.SeekBar;

final class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final PdfReader reader;

    PageSeekBarListener(PdfReader reader) {
        this.reader = reader;
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {}

    public final void onStopTrackingTouch(SeekBar seekBar) {
        // The view jumps only when the drag ends, while the label follows every change.
        reader.readerView.setDisplayedViewIndex((seekBar.getProgress()+reader.seekScale/2)/reader.seekScale);
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        PdfReader.setPageLabel(reader,(progress+reader.seekScale/2)/reader.seekScale);
    }

}
