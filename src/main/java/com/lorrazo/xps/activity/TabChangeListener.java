/*
 * On each tab change, removes the oldest view from the tab content when it holds more than one,
 * then updates the tab widget's selection state for the current tab and hides the options menu.
 */
package com.lorrazo.xps.activity;

import android.widget.TabHost;
import android.widget.TabWidget;

final class TabChangeListener implements TabHost.OnTabChangeListener {
    
    final BottomTabActivity activity;
    final TabHost host;
    final TabWidget widget;
    
    TabChangeListener(BottomTabActivity a, TabHost th, TabWidget w) {
        activity = a;
        host = th;
        widget = w;
    }

    @Override
    public final void onTabChanged(String tabId) {
        // The child at index 0 is the oldest, and it is dropped only when at least two are
        // present.
        if(host.getTabContentView().getChildCount() > 1) {
            host.getTabContentView().removeViewAt(0);
        }
        
        activity.updateTabSelection(widget, host.getCurrentTab());
        activity.hideOptionsMenu(activity.getTabHost());
    }
}
