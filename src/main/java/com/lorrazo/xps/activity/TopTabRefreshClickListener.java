/*
 * Passes a refresh button click on to the activity currently hosted by the tab activity's local
 * activity manager.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.View;

import com.lorrazo.xps.base.BaseActivity;

final class TopTabRefreshClickListener implements View.OnClickListener {
	
    final TopTabActivity activity;

    TopTabRefreshClickListener(TopTabActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
		final LocalActivityManager am = activity.getLocalActivityManager();
		 final Activity a = am.getCurrentActivity();
		 // The click is ignored when no child activity is showing or when it isn't a BaseActivity;
		 // otherwise the clicked view is handed along.
		 if (a != null && a instanceof BaseActivity) {
			 ((BaseActivity) a).refreshData(v);
		 }
	}
}
