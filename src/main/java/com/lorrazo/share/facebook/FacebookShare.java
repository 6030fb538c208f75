/*
 * Lazily created shared instance backed by the Facebook SDK: share stores the context and
 * initializes the SDK only when that context is non-null, isReady reads the SDK's current access
 * token, and reset logs out.
 */
package com.lorrazo.share.facebook;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.lorrazo.share.ShareTarget;

/**
 * implements Facebook Share target.
 * 
 */
public final class FacebookShare implements ShareTarget {

	private static FacebookShare instance = null;
	
	public static FacebookShare getInstance() {
		if(instance == null) {
			instance = new FacebookShare();
		}
		return instance;
	}
	
	/**
	 * permission to publish
	 */
	public static final String[] publishPermissions = {"publish_stream"};

	/**
	 * always empty.
	 */
	@Override
	public void setMessage(String text) {
	}

	private Context context = null;
	@Override
	public void share(Context context, String clientId, String clientSecret) {
		this.context = context;
		if(context != null) {
			FacebookSdk.sdkInitialize(context);
		}
	}

	@Override
	public boolean isReady() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Ready only when a current token exists and its token string is non-null.
		return token != null && token.getToken() != null;
	}

	@Override
	public void reset() {
		// Anything thrown by logout is swallowed, so reset never fails.
		try {
			LoginManager.getInstance().logOut();
		} catch (Throwable t) {
		}

	}

}
