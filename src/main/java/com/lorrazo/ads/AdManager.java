/*
 * Singleton holding the app id and key. It clears the shared ad registry when it is first created,
 * when clearCache is called, or when the Application object changes.
 */
package com.lorrazo.ads;

import android.app.Application;

import com.lorrazo.ads.impl.AdRegistry;

public final class AdManager {
	private static AdManager instance = null;
	private String appId;
	private String appKey;
	private int appHash = 0;

	private AdManager() {
		AdRegistry.getInstance().clear();
	}

	public static AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}

		return instance;
	}

	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getAppKey() {
		return appKey;
	}

	public static void clearCache() {
		AdRegistry.getInstance().clear();
	}

	/**
	 * 檢查Application對象是否改變.
	 * 如果改變，則刪除當前廣告緩存配置.
	 * 
	 * @param app Application對象
	 */
	public final void checkApplication(Application app) {
		int hash = app.hashCode();
		// A zero hash means nothing is recorded yet, so the first call only records it. Example:
		// with 0 stored, hash A is recorded; a later hash B clears the registry and records B.
		if (appHash == 0 || hash == appHash) {
			appHash = hash;
			return;
		}

		AdRegistry.getInstance().clear();
		appHash = hash;
	}
}
