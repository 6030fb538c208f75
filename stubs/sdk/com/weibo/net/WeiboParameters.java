// Stand-in for the Sina Weibo SDK v1's WeiboParameters: the ordered name/value pairs of a request.
package com.weibo.net;

import java.util.ArrayList;

public class WeiboParameters {
	final ArrayList<String> keys = new ArrayList<String>();
	final ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}
}
