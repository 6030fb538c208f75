// Stand-in for the Facebook SDK 4.x's LoginManager: logOut has no token to clear here.
package com.facebook.login;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
	}
}
