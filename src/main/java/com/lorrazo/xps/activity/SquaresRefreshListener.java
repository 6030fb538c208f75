/*
 * Pull-to-refresh callback that makes the squares activity reload its data, passing the activity's
 * own pull header to refreshData.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.xlib.ui.widget.XPullRefresh;

final class SquaresRefreshListener implements XPullRefresh.OnRefreshListener {
    final SquaresActivity activity;

    SquaresRefreshListener(SquaresActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.refreshData(activity.mPullHeader);
    }
}
