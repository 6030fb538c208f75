/*
 * Builds and posts one tracking request for an ad action on whichever thread runs it, reusing the
 * request parameters held by the owning AdTracker.
 */
package com.lorrazo.ads.impl;

import com.lorrazo.net.cache.XHttpRequest;

final class ActionRunnable implements Runnable {
	final AdTracker owner;
	AdData ad;
	String action;

	ActionRunnable(AdTracker adTracker, AdData ad, String action) {
		this.owner = adTracker;
		this.ad = ad;
		this.action = action;
	}

	public final void run() {
		XHttpRequest loader = new XHttpRequest();
		loader.setRequestParams(this.owner.loader);

		StringBuffer url = new StringBuffer(256);
		// The URL is the ad host, then the action name plus ".do", then the unit and ad ids. For
		// example, action "click" gives host + "click.do?unitid=..&adid=..".
		url.append(AdLoadTask.adHost())
				.append(this.action).append(".do");
		url.append("?unitid=").append(this.ad.getUnitId());
		url.append("&adid=").append(this.ad.getAdId());

		loader.post(url.toString());
	}
}
