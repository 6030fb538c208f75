/*
 * Posted by an interstitial's show. After the ad's duration, it tells the callback the ad has
 * expired.
 */
package com.lorrazo.ads;

final class HideTimerRunnable implements Runnable {
	final InterstitialAd interstitial;

	HideTimerRunnable(InterstitialAd interstitial) {
		this.interstitial = interstitial;
	}

	@Override
	public final void run() {
		if (interstitial.callback != null) {
			// 退出
			interstitial.callback.onAdExpired();
		}
	}
}
