package com.lorrazo.xps.activity;

import com.lorrazo.xlib.ui.widget.XPullRefresh;

final class GridPullRefreshListener2 implements XPullRefresh.OnRefreshListener {

    final GridActivity activity;

    GridPullRefreshListener2(GridActivity activity) {
        this.activity = activity;
    }

    public final void onRefresh() {
        activity.refreshData(activity.mPullHeader);
    }
}
