/*
 * Keeps one Weibo login session and persists it in private shared preferences "sinaweibo_oauth"
 * under the keys id, access_token, access_expires and uid. share must run first, because it sets
 * the context and Weibo object that every other method uses; calling those methods earlier throws
 * NullPointerException. share restores a saved token, or clears the saved keys when they belong to
 * another client id. saveToken stores a fresh login result, reset clears the token and all saved
 * keys, and setUid updates only the uid.
 */
package com.lorrazo.share.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.lorrazo.share.ShareTarget;

/**
 * use weibo sdk to auth.
 *
 */
public final class WeiboSession implements ShareTarget {

	private static WeiboSession instance = null;
	
	public static WeiboSession getInstance() {
		if(instance == null) {
			instance = new WeiboSession();
		}
		return instance;
	}

	private String callbackUrl = null;
	
	@Override
	public void setMessage(String text) {
		
		callbackUrl = text;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}
	
	private Context context = null;
	private Weibo weibo = null;
	private String appKey;
	private String appSecret;

	@Override
	public void share(Context context, String clientId, String clientSecret) {
		this.context = context;
		weibo = Weibo.getInstance();
		appKey = clientId;
		appSecret = clientSecret;
		weibo.setupConsumerConfig(appKey, appSecret);

		SharedPreferences session = context.getSharedPreferences("sinaweibo_oauth",
				Context.MODE_PRIVATE);
		String savedClientId = session.getString("id", null);
		if(savedClientId != null && !savedClientId.equals(clientId)) {//check if user changed client id.
			// A saved token from another client id is therefore never restored; the in-memory uid
			// is left unchanged.
			reset();
		} else {
			String token = session.getString("access_token", null);
			long expire = session.getLong("access_expires", 0L);

			// A missing expiry reads as the default 0, so a token saved without an expiry is not
			// restored.
			if (token != null && 0L != expire) {
				AccessToken accessToken = new AccessToken(token, appSecret);
				// saveToken stores the expiry as absolute epoch milliseconds, so it is reused
				// unchanged.
				accessToken.setExpiresIn(expire);
				weibo.setAccessToken(accessToken);
				uid = session.getString("uid", null);
			}
		}
	}

	@Override
	public boolean isReady() {
		return weibo.isSessionValid();
	}

	@Override
	public void reset() {
		weibo.setAccessToken(null);
		SharedPreferences session = context.getSharedPreferences("sinaweibo_oauth",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sesseditor = session.edit();
		sesseditor.remove("id");
		sesseditor.remove("access_token");
		sesseditor.remove("access_expires");
		sesseditor.remove("uid");
		sesseditor.commit();
	}
	
	public Weibo getWeibo() {
		return weibo;
	}

	public String getAppKey() {
		return appKey;
	}
	public boolean saveToken(Bundle values) {

		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		AccessToken accessToken = new AccessToken(token, appSecret);
		long time = System.currentTimeMillis();
		// expires_in is in seconds: "3600" at time T gives T + 3,600,000 ms. A missing or
		// non-numeric value throws NumberFormatException before anything is saved.
		accessToken.setExpiresIn(Long.parseLong(expires_in) * 1000
				+ time);
		weibo.setAccessToken(accessToken);
		
		uid = values.getString("uid");
		SharedPreferences session = context.getSharedPreferences("sinaweibo_oauth",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sesseditor = session.edit();
		// share later compares this stored id with the given client id to decide whether to
		// restore the session or reset it.
		sesseditor.putString("id", Weibo.getAppKey());
		sesseditor.putString("access_token", weibo.getAccessToken().getToken());
		sesseditor.putLong("access_expires", weibo.getAccessToken()
				.getExpiresIn());
		sesseditor.putString("uid", uid);
		sesseditor.commit();
		return true;
	}
	
	private String uid = null;
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
		SharedPreferences session = context.getSharedPreferences("sinaweibo_oauth",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sesseditor = session.edit();
		// A null or empty uid removes the key instead of storing an empty string.
		if(uid != null && uid.length() > 0) {
			sesseditor.putString("uid", this.uid);
		} else {
			sesseditor.remove("uid");
		}
		sesseditor.commit();
	}
}
