/*
 * Relays web view load events to a WebActivity. onPageStarted turns its update indicator on, and
 * onPageFinished or onReceivedError turns it off. onPageFinished also syncs the nav bar and
 * toolbar back and forward buttons with the view's history. shouldOverrideUrlLoading lets the
 * activity take media links or intercepted URLs before any default load.
 */
package com.lorrazo.xps.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.xps.R;

final class WebActivityViewClient extends WebViewClient {
	
    final WebActivity activity;
    WebActivity webActivity;

    public WebActivityViewClient(WebActivity activity, WebActivity webActivity) {
    	this.activity = activity;
        this.webActivity = webActivity;
    }

	@Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		activity.setUpdateIndicator(false);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		activity.pendingFlag = false;
		super.onPageFinished(view, url);
		activity.setUpdateIndicator(false);

		if (activity.backImageSet) {
			activity.getNavBar().setBackEnabled(activity.webView.canGoBack());
		}
		if (activity.toolbar != null && activity.webMode) {
			activity.toolbar.setButtonEnabled(R.id.back, view.canGoBack());
			activity.toolbar.setButtonEnabled(R.id.forward, view.canGoForward());
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// pendingFlag stays true until onPageFinished clears it, so redirects that start several
		// pages in one load turn the indicator on only once.
		if (!activity.pendingFlag) {
			activity.setUpdateIndicator(true);
		}
		activity.pendingFlag = true;
	}

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if (activity.handleMediaUrl(url)) {
    		// Returning true tells the web view the URL is consumed and must not be loaded.
    		return true;
    	} else if (activity.toolbarHelper != null && activity.toolbarHelper.isIntercepting()) {
    		return true;
    	} else {
            // For URLs the view will load itself, image loading and zoom are enabled and the
            // activity's headers applied before the default handling.
            view.getSettings().setBlockNetworkImage(false);

            view.getSettings().setSupportZoom(true);
            view.getSettings().setBuiltInZoomControls(true);
            activity.applyHeaders(url);
            return super.shouldOverrideUrlLoading(view, url);
    	}
    }
}
