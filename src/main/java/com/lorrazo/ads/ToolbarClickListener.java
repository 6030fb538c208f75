/*
 * Routes taps on the browser's five toolbar buttons by their Integer tag, 1 to 5: back, forward,
 * reload, open the current URL in another app, and close.
 */
package com.lorrazo.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
	final XAdActivity activity;

	ToolbarClickListener(XAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// The cast requires every view using this listener to carry an Integer tag, as XAdActivity
		// sets. An unknown tag does nothing.
		switch ((Integer) v.getTag()) {
	      case 1: // 后退按钮
	        activity.webView.goBack();
	        break;
	      case 2: // 前进按钮
	        activity.webView.goForward();
	        break;
	      case 3: // 刷新按钮
	        activity.webView.reload();
	        break;
	      case 4: // 分享按钮
	        String url = activity.webView.getUrl();
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        activity.startActivityForResult(intent, 1);
	        break;
	      case 5: // 关闭按钮
	        activity.finish();
	        break;
	    }
	}
}
