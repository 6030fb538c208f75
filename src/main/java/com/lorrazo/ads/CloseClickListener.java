/*
 * Handles a close tap on an interstitial by cancelling its pending hide task and reporting expiry
 * to any callback.
 */
package com.lorrazo.ads;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final InterstitialAd interstitial;

	CloseClickListener(InterstitialAd interstitial) {
		this.interstitial = interstitial;
	}

	@Override
	public final void onClick(View v) {
		// 退出
		interstitial.imageView.removeCallbacks(interstitial.hideRunnable);
		// With no callback set, the click only cancels the hide task.
		if (interstitial.callback != null) {
			interstitial.callback.onAdExpired();
		}
	}
}
