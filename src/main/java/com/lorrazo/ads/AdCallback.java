/*
 * Callback told when an interstitial's display time runs out, or when a load fails while not
 * ready.
 */
package com.lorrazo.ads;

public interface AdCallback {
	void onAdExpired();
}
