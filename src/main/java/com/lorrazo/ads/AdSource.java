/*
 * Shared by banner and interstitial ads: the slot id, the response handler and an optional load
 * listener.
 */
package com.lorrazo.ads;

import com.lorrazo.ads.impl.AdData;

public interface AdSource {

	public String getAdId();

	public void onAdResponse(AdData adData, AdSlot slot);

	public AdListener getListener();
}
