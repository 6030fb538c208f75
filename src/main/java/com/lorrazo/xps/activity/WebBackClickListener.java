/*
 * Steps the activity's web view back one entry in its history each time the clicked view fires.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class WebBackClickListener implements View.OnClickListener {
  
    final WebActivity activity;

    WebBackClickListener(WebActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
		activity.webView.goBack();
	}
}
