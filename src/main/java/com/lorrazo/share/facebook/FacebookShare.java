package com.lorrazo.share.facebook;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.login.r;
import com.facebook.u;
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
			u.a(context);
		}
	}

	@Override
	public boolean isReady() {
		AccessToken token = AccessToken.a();
		return token != null && token.j() != null;
	}

	@Override
	public void reset() {
		try {
			r.a();
			r.b();
		} catch (Throwable t) {
		}

	}

}
