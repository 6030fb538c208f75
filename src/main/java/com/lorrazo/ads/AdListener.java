/*
 * Listener that a banner notifies once its ad data has loaded successfully.
 */
package com.lorrazo.ads;

public interface AdListener {

	/**
	 * 廣告加载完成.
	 */
	void onAdLoaded(AdSource ad);
}
