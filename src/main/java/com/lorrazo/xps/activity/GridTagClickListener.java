/*
 * Reads the clicked view's tag as an XPSArticle and passes it to the grid activity's PDF article
 * handling.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSArticle;

final class GridTagClickListener implements View.OnClickListener {

    final GridActivity activity;

    GridTagClickListener(GridActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        XPSArticle item = (XPSArticle) view.getTag();
        GridActivity.handlePdfArticle(activity, item);
    }
}
