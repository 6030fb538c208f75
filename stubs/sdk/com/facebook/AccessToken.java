// Stand-in for the Facebook SDK 4.x's AccessToken: getCurrentAccessToken() and its getToken(); the app has no Facebook login, so there is never a current token.
package com.facebook;

public class AccessToken {
	private String token;

	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getToken() {
		return token;
	}
}
