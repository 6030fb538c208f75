/*
 * Passes a click on to CoverFlowActivity.refreshData, along with the clicked view.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    
    final CoverFlowActivity activity;
    
    RefreshClickListener(CoverFlowActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.refreshData(v);
    }

}
