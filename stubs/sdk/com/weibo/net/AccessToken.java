// Stand-in for the Sina Weibo SDK v1's AccessToken: a token string and its expiry time.
package com.weibo.net;

public class AccessToken {
	private final String token;
	private long expiresIn = 0L;

	public AccessToken(String token, String secret) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
}
