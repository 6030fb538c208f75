/*
 * Dialog button handler that opens its stored URL in a browser, using the dialog's owner activity
 * as the context.
 */
package com.lorrazo.xps.support;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrazo.xps.activity.XPSDataIntent;

final class LinkClickListener implements DialogInterface.OnClickListener {
	final XWIntegration owner;
	final String url;
	
	LinkClickListener(XWIntegration owner, String url) {
		this.owner = owner;
		this.url = url;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog must be an AlertDialog, or this cast throws.
		AlertDialog toast = (AlertDialog)dialog;
		XPSDataIntent.openInBrowser(toast.getOwnerActivity(), url);
	}
	
}
