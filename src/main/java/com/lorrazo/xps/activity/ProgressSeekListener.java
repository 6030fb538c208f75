/*
 * Moves the reader to a page only when the user releases the seek bar; changes made while dragging
 * are ignored.
 */
package com.lorrazo.xps.activity;

import android.util.Log;
import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    
    final BookReader reader;
    
    ProgressSeekListener(BookReader r) {
        reader = r;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
        
        // Progress counts from 1 and pages from 0, so a bar set at 5 shows page index 4.
        int index = seekBar.getProgress() - 1;
        reader.showPage(index);
    }
}
