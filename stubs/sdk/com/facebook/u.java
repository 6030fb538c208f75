// Stand-in for the Facebook SDK 4.x's FacebookSdk (obfuscated "u"): sdkInitialize has nothing to set up here.
package com.facebook;

import android.content.Context;

public class u {
	public static void a(Context context) {
	}
}
