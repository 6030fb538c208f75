/*
 * Click listener bound to a grid activity whose onClick ignores every click.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class GridNoOpClickListener implements View.OnClickListener {

    final GridActivity activity;

    GridNoOpClickListener(GridActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view1) {
    }
}
