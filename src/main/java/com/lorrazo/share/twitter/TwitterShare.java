/*
 * Lazily created singleton whose share-target methods do nothing: setMessage, share and reset
 * ignore their arguments, and isReady always returns true.
 */
package com.lorrazo.share.twitter;

import android.content.Context;

import com.lorrazo.share.ShareTarget;

/**
 * Twitter的分享目标：应用中不登录，推文交给浏览器发表（Twitter网页意图），登录在浏览器中进行，
 * 所以总是可以分享，也没有要清除的绑定
 */
public final class TwitterShare implements ShareTarget {

	private static TwitterShare instance = null;

	public static TwitterShare getInstance() {
		if (instance == null) {
			instance = new TwitterShare();
		}
		return instance;
	}

	@Override
	public void setMessage(String msg) {
	}

	@Override
	public void share(Context context, String clientId, String clientSecret) {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void reset() {
	}
}
