/*
 * Ties page-load events of AdDialog's WebView to the dialog. The spinner is shown when a page
 * starts and hidden when it finishes or fails, and the back and forward buttons are refreshed
 * after each finished page. URL loads are first offered to the dialog's handleUrl.
 */
package com.lorrazo.ads.impl;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class DialogWebViewClient extends WebViewClient {

	public DialogWebViewClient(AdDialog dialog) {
		super();

		this.dialog = dialog;
	}

	final AdDialog dialog;

	/**
	 * 防止加载网页时调起系统浏览器
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the WebView not to load the URL, because the dialog dealt with it;
		// otherwise the default decision applies.
		if (this.dialog.handleUrl(url))
			return true;

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		if (this.dialog.progressBar != null) {
			this.dialog.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		if (this.dialog.progressBar != null) {
			this.dialog.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (this.dialog.progressBar != null) {
			this.dialog.progressBar.setVisibility(View.GONE);
		}
		// History has changed by now, so back and forward are re-evaluated.
		this.dialog.updateButtons();
	}
}
