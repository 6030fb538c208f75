/*
 * View mapper applied over the reader's page views to free each one's bitmaps; every mapped view
 * must be a MuPDFView or the cast throws.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.ReaderView;

final class ReleaseBitmapsViewMapper extends ReaderView.ViewMapper {

    final PdfReader reader;

    ReleaseBitmapsViewMapper(PdfReader reader){
        this.reader = reader;
    }

    protected final void applyToView(View view) {
        //释放视图的位图内存
        ((MuPDFView)view).releaseBitmaps();
    }
}
