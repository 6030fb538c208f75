/*
 * Chrome client for the landing-page browser that grants every geolocation prompt without asking.
 * invoke(origin, true, false) allows the origin but does not keep the grant.
 */
package com.lorrazo.ads;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * WebView用戶交互接口實現類．
 */
final class AdChromeClient extends WebChromeClient {
	final XAdActivity activity;

	AdChromeClient(XAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// 启动地理位置
		callback.invoke(origin, true, false);
	}
}
