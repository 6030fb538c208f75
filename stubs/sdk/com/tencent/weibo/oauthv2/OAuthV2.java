// Stand-in for the Tencent Weibo SDK's OAuthV2: the app's client id and secret, the redirect URI, and what an implicit grant returns.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	final String redirectUri;
	private String clientId;
	private String clientSecret;
	private String accessToken;
	private String expiresIn;
	private String openid;
	private String openkey;
	private int status;

	public OAuthV2(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientSecret() { return clientSecret; }
	public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getExpiresIn() { return expiresIn; }
	public void setExpiresIn(String expiresIn) { this.expiresIn = expiresIn; }
	public String getOpenid() { return openid; }
	public void setOpenid(String openid) { this.openid = openid; }
	public String getOpenkey() { return openkey; }
	public void setOpenkey(String openkey) { this.openkey = openkey; }

	/** 0 once a token is granted. */
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
