// Stand-in for the Facebook SDK 4.x's AccessToken: a() is the current token, j() its token string; the app has no Facebook login, so there is never a current token.
package com.facebook;

public class AccessToken {
	private String token;

	public static AccessToken a() {
		return null;
	}

	public String j() {
		return token;
	}
}
