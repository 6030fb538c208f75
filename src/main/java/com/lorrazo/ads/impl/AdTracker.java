/*
 * Reports ad shows and clicks, each on a new thread running ActionRunnable with the action name.
 * The constructor takes the shared request parameters from AdLoadTask. If there are none, it logs
 * an error and builds fresh ones keyed with the AdManager app id and key.
 */
package com.lorrazo.ads.impl;

import com.lorrazo.ads.AdManager;
import com.lorrazo.net.cache.XHttpParams2;
import com.lorrazo.util.Logger;

public final class AdTracker {
	// 共享的请求参数，主要用来传递应用ID和KEY
	XHttpParams2 loader;

	public AdTracker() {
		this.loader = AdLoadTask.getSharedLoader();
		if (this.loader == null) {
			Logger.getCurrent().error("XAdStat no XAdloader.");
			this.loader = XHttpParams2.getInstance();
			this.loader.setKeys(AdManager.getInstance().getAppId(),
					AdManager.getInstance().getAppKey());
		}
	}

	public final boolean reportClick(AdData ad) {
		(new Thread(new ActionRunnable(this, ad, "click"))).start();
		// Returns true as soon as the thread starts; the outcome of the request is not reported
		// back.
		return true;
	}

	public final boolean reportShow(AdData ad) {
		(new Thread(new ActionRunnable(this, ad, "show"))).start();
		return true;
	}
}
