/*
 * Page-load callbacks for the landing-page browser. The activity's progress spinner is shown when
 * a page starts and hidden when loading finishes or fails. The back and forward buttons are
 * refreshed after each finished page.
 */
package com.lorrazo.ads;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView客戶端.
 */
final class AdWebViewClient extends WebViewClient {
	XAdActivity parentActivity;
	
	final XAdActivity activity;

	public AdWebViewClient(XAdActivity activity, XAdActivity actActivity) {
		this.activity = activity;
		this.parentActivity = actActivity;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// 取消过度进度条
		if (activity.progressBar != null) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// 取消过度进度条
		if (activity.progressBar != null) {
			activity.progressBar.setVisibility(View.GONE);
		}
		// 控制导航按钮
		activity.updateNavigationButtons();
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// 开启过度进度条
		if (activity.progressBar != null) {
			activity.progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defers to the default, which lets this WebView load the link itself.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}
}
