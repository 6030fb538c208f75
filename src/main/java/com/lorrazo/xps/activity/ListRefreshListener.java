/*
 * Handles pull-to-refresh on the list. With a search bar it reruns the channel's search keyword;
 * otherwise it refreshes the data through the pull header.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.ui.widget.XPullRefresh;

final class ListRefreshListener implements XPullRefresh.OnRefreshListener {

    final ListActivity activity;

    ListRefreshListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onRefresh() {
        if (activity.searchBar != null)
            activity.onItemChanged(((XPSChannel) activity.getData()).getSearchKeyword());
        else
            activity.refreshData(activity.mPullHeader);
    }
}
