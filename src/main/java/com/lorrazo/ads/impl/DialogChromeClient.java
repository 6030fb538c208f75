/*
 * Chrome client for AdDialog's WebView that answers every geolocation prompt by granting the
 * requesting origin access, without remembering the choice.
 */
package com.lorrazo.ads.impl;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class DialogChromeClient extends WebChromeClient{

    final AdDialog dialog;
	DialogChromeClient(AdDialog dialog) {
		super();

		this.dialog = dialog;
	}
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        // Allow is true and retain is false, so the next request from the page prompts again.
        callback.invoke(origin, true, false);
    }   
    
}
