/*
 * Dispatches toolbar taps in AdDialog by the button's integer tag, 1 to 5 in toolbar order: back,
 * forward, reload, open the current URL in another app, and animated close.
 */
package com.lorrazo.ads.impl;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
	final AdDialog dialog;
	
	ToolbarClickListener(AdDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void onClick(View view) {
		switch ((Integer) view.getTag()) {
		case 1: // back
			this.dialog.webView.goBack();
			break;
		case 2: // forward
			this.dialog.webView.goForward();
			break;
		case 3: // refresh
			this.dialog.webView.reload();
			break;
		case 4: // share
			// Failures are swallowed, such as a null current URL or no activity able to view it.
			try {
				String url = this.dialog.webView.getUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.dialog.getOwnerActivity().startActivity(intent);
			} catch (Throwable e) {
			}
			break;
		case 5: // close
			this.dialog.dismiss();
			break;
		}
	}
}
