/*
 * Click listener that forwards every click to the reader's onViewClick, leaving the choice of
 * action to the reader.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class ReaderClickListener implements View.OnClickListener{

    final BaseReader reader;

    ReaderClickListener(BaseReader reader){
        this.reader = reader;
    }

    public final void onClick(View v) {
        reader.onViewClick(v);
    }

}
