/*
 * Reacts to a top tab switch by dropping stale tab content, refreshing the tab backgrounds and
 * header, and telling the shown activity when a tab is picked again.
 */
package com.lorrazo.xps.activity;

import android.widget.TabHost;
import android.widget.TabWidget;

import com.lorrazo.xps.base.BaseActivityWrapper;

final class TopTabChangeListener implements TabHost.OnTabChangeListener {
	
	final TopTabActivity activity;
	final TabHost tabHost;
	final TabWidget tabWidget;
	
	TopTabChangeListener(TopTabActivity activity, TabHost tabHost, TabWidget tabWidget) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.tabWidget = tabWidget;
	}

	@Override
    public final void onTabChanged(String tabId) {
		// Once a second content view exists, the oldest one at index 0 is removed, so at most one
		// earlier view stays behind.
		if (tabHost.getTabContentView().getChildCount() > 1) {
			tabHost.getTabContentView().removeViewAt(0);
		}
		final int index = tabHost.getCurrentTab();
    	activity.updateTabBackgrounds(tabWidget, index);
		activity.updateHeader(activity.getTabHost());
		// An index already in the history counts as a reselection, and only first visits are
		// recorded.
		if (activity.selectedTabHistory.contains(index)) {
			((BaseActivityWrapper) activity.getCurrentActivity()).getImpl().onTabReselected();
		} else {
            activity.selectedTabHistory.add(Integer.valueOf(index));
        }
    }
}
