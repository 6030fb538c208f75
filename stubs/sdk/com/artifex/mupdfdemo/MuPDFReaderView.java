// Stand-in for MuPDF's MuPDFReaderView: a ReaderView that reports taps; it neither scrolls nor zooms.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.view.MotionEvent;

public class MuPDFReaderView extends ReaderView {
    public MuPDFReaderView(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            onTapMainDocArea();
        return true;
    }

    protected void onTapMainDocArea() {
    }

    // Called when the document moves; the stand-in's pages never scroll
    protected void onDocMotion() {
    }
}
