/*
 * Opens a comment form for the current page: a user with no token gets form "1" when it exists,
 * and everyone else gets form 2 with the page's link attached.
 */
package com.lorrazo.xps.activity;

import android.net.Uri;
import android.view.View;

import com.lorrazo.info.XPSForm;
import com.lorrazo.lib.XPSService;

final class WebFormClickListener implements View.OnClickListener {
	
    final WebActivity activity;

    WebFormClickListener(WebActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
    	// A null user token is treated as signed out; if form "1" is missing, the code falls
    	// through to form 2.
    	if (XPSService.getInstance().getConfig().getUserToken() == null) {
    		XPSForm xform = XPSService.getInstance().getForm("1");
    		if (xform != null) {
                XPSDataIntent intent = new XPSDataIntent(activity, xform);
                activity.startActivityForResult(intent, 0);
                return;
    		}
    	}
        XPSForm xform = XPSService.getInstance().getForm(2);
        // Nothing happens when form 2 is absent. commentUrl becomes null when the page link has no
        // "link" query parameter.
        if (xform != null) {
            xform.commentUrl = Uri.parse(activity.getData().link).getQueryParameter("link"); // the commented article's link, posted with the form
            XPSDataIntent intent = new XPSDataIntent(activity, xform);
            activity.startActivityForResult(intent, 0);
        }
	}
}
