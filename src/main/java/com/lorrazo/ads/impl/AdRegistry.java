/*
 * Process-wide singleton that counts events per ad in a map keyed by "adId/event"; for example, a
 * second "1" event for ad "42" stores 2 under "42/1". Counting and clearing are synchronized on
 * the instance, while checkAdId only tests that an id is non-null and non-empty.
 */
package com.lorrazo.ads.impl;

import java.util.HashMap;

/**
 * 广告登记: 各广告的事件计数(如 "1" 显示量).
 */
public final class AdRegistry {
	private static AdRegistry instance;
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	public static synchronized AdRegistry getInstance() {
		if (instance == null) {
			instance = new AdRegistry();
		}
		return instance;
	}

	public final synchronized void clear() {
		counts.clear();
	}

	/** 广告序列号(版位ID)有效: 非空 */
	public final boolean checkAdId(String adId) {
		return adId != null && adId.length() > 0;
	}

	/** 记录广告事件 */
	public final synchronized void recordEvent(AdData ad, String event) {
		String key = ad.getAdId() + "/" + event;
		Integer count = counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
	}
}
