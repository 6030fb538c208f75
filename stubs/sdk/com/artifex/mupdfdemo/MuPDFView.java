// Stand-in for MuPDF's MuPDFView: a page that shows its page number instead of a rendering.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class MuPDFView extends TextView {
    MuPDFView(Context context, int page) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(String.valueOf(page + 1));
    }

    public void releaseBitmaps() {
    }
}
