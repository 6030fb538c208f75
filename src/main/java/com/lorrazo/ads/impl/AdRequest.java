/*
 * Holds one ad request. The source and targeting given at construction stay fixed, while the
 * resulting slot and chosen ad data start null and are filled in later through the setters.
 */
package com.lorrazo.ads.impl;

import com.lorrazo.ads.AdSlot;
import com.lorrazo.ads.AdSource;
import com.lorrazo.ads.AdTargeting;

public final class AdRequest {
	private AdSource host;
	private AdTargeting params;
	private AdSlot result;
	private AdData ad;
	
	protected AdRequest(AdSource host, AdTargeting params) {
		this.host = host;
		this.params = params;
	}
	
	public final AdTargeting getParams() {
		return this.params;
	}
	
	public final AdSource getHost() {
		return this.host;
	}
	
	public final AdSlot getResult() {
		return this.result;
	}
	
	public final void setResult(AdSlot adSlot) {
		this.result = adSlot;
	}
	
	public final AdData getAd() {
		return this.ad;
	}

	public final void setAd(AdData ad) {
		this.ad = ad;
	}
}
