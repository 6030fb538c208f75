/*
 * Singleton that holds the Tencent OAuthV2 credentials and keeps them in the private
 * "tencentweibo" SharedPreferences. setMessage must come before share, because share builds the
 * OAuthV2 from the stored redirectUrl and restores any saved token. applyOAuth and
 * parseAccessToken save credentials after a successful login. reset clears the token and the
 * stored keys, and isReady decides whether sending is possible. share must run before any other
 * instance call, since the others use the oauth and context it sets.
 */
package com.lorrazo.share.tencent;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.ShareTarget;

/**
 * 腾讯微博登录程序
 *
 */
public final class TencentSession implements ShareTarget {
	public static TencentSession getInstance() {
		if (instance == null) instance = new TencentSession();
		return(instance);
	}
	private static TencentSession instance = null;
	
	private Context context;
	private String redirectUrl;
	private OAuthV2 oauth;
	
	public final OAuthV2 getOAuth() {
		return(oauth);
	}
	
	@Override
	public final void share(Context context, String clientId, String clientSecret) {
		this.context = context;
		oauth = new OAuthV2(redirectUrl);
		oauth.setClientId(clientId);
		oauth.setClientSecret(clientSecret);
		SharedPreferences preferences = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		String appId = preferences.getString("id", null);
		// Saved credentials are restored only when no client id was stored or it matches this
		// clientId, and only if all four values are present. A different stored id wipes them.
		if ((appId == null) || appId.equals(clientId)) {
			String token = preferences.getString("token", null);
			String expires = preferences.getString("expires", null);
			String openid = preferences.getString("openid", null);
			String openkey = preferences.getString("openkey", null);
			if (token != null && expires != null && openid != null && openkey != null) {
				oauth.setAccessToken(token);
				oauth.setExpiresIn(expires);
				oauth.setOpenid(openid);
				oauth.setOpenkey(openkey);
				// A restored token is marked with status 0, the same status applyOAuth accepts.
				oauth.setStatus(0);
			}
		} else {
			reset();
		}
	}

	@Override
	public final void setMessage(String message) {
		this.redirectUrl = message;
	}

	/**
	 * 应用OAuth2.0客户端到密钥
	 * @param oauth OAuth2.0客户端
	 */
	public final boolean applyOAuth(OAuthV2 oauth) {
		this.oauth = oauth;
		if (oauth.getStatus() == 0) {
			saveCredentials();
			return(true);
		} else {
			reset();
			return(false);
		}
	}
	
	/**
	 * 检查token信息是否有效
	 * @param str token信息字符串
	 */
	public final boolean parseAccessToken(String str) {
		// The SDK fills oauth from the string. Credentials are saved only when that parse
		// succeeds.
		if (OAuthV2Client.parseAccessTokenAndOpenId(str, oauth)) {
			saveCredentials();
			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * 保存密钥
	 */
	private void saveCredentials() {
		SharedPreferences.Editor editor = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE).edit();
		editor.putString("id", oauth.getClientId());
		editor.putString("token", oauth.getAccessToken());
		editor.putString("expires", oauth.getExpiresIn());
		editor.putString("openid", oauth.getOpenid());
		editor.putString("openkey", oauth.getOpenkey());
		// commit writes the values synchronously before returning.
		editor.commit();
	}

	/**
	 * 重设OAuth
	 */
	@Override
	public final void reset() {
		// The token is cleared in memory as well as in storage, so isReady returns false right
		// away.
		oauth.setAccessToken(null);
		SharedPreferences.Editor editor = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE).edit();
		editor.remove("id");
		editor.remove("token");
		editor.remove("expires");
		editor.remove("openid");
		editor.remove("openkey");
		editor.commit();
	}
	
	/**
	 * @return 密钥是否可用
	 */
	@Override
	public final boolean isReady() {
		String token = oauth.getAccessToken();
		// A token of one character or fewer counts as not ready; for example, "" and "x" both give
		// false.
		return(token != null && token.length() > 1);
	}
}
