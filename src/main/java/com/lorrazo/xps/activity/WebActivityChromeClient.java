/*
 * Supplies the web view's chrome callbacks: it copies page titles into the nav bar when the
 * activity takes its title from the channel, and it asks the user before granting a page's request
 * for location access.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebActivityChromeClient extends WebChromeClient {
	
	final WebActivity activity;

	WebActivityChromeClient(WebActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// Null or empty titles are skipped, so the nav bar keeps its previous text.
		if (activity.titleFromChannel) {
			if (title != null && title.length() > 0) {
				activity.getNavBar().setTitle(title);
			}
		}
	}

	@Override
	public final void onGeolocationPermissionsShowPrompt(String org, GeolocationPermissions.Callback callback) {
		// ask the user, without remembering the choice
		final String origin = org;
		final GeolocationPermissions.Callback cb = callback;
		// The dialog shows only the requesting origin as its message.
		new AlertDialog.Builder(activity)
				.setMessage(origin)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Grants access for this origin, and the false third argument keeps the
						// grant from being retained.
						cb.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A dismissed dialog counts as a denial, so the web view still gets an
						// answer.
						cb.invoke(origin, false, false);
					}
				})
				.show();
	}
}
