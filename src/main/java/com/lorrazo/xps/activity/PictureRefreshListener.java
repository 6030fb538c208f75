/*
 * Pull-to-refresh callback that makes the picture activity reload its data, passing the activity's
 * own pull header to refreshData.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.xlib.ui.widget.XPullRefresh;

final class PictureRefreshListener implements XPullRefresh.OnRefreshListener {

    final PictureActivity activity;

    PictureRefreshListener(PictureActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.refreshData(activity.mPullHeader);
    }

}
