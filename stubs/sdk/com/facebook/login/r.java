// Stand-in for the Facebook SDK 4.x's LoginManager (obfuscated "r"): a() its instance, b() log out, which has no token to clear here.
package com.facebook.login;

public class r {
	private static final r instance = new r();

	public static r a() {
		return instance;
	}

	public static void b() {
	}
}
