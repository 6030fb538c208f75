// Stand-in for the Sina Weibo SDK v1's Utility: URL parameters in and out, and the authorization header choice.
package com.weibo.net;

import android.os.Bundle;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utility {
	static Oauth2AccessTokenHeader authorization = null;

	/** The parameters of the query and of the fragment of a URL. */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int start = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
		if (start >= 0) {
			for (String pair : url.substring(start + 1).split("[&#]")) {
				int eq = pair.indexOf('=');
				try {
					values.putString(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
				}
			}
		}
		return values;
	}

	/** name=value&... with each part URL-encoded; null values are left out. */
	public static String encodeUrl(WeiboParameters params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.keys.size(); i++) {
			if (params.values.get(i) == null) {
				continue;
			}
			try {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(params.keys.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(params.values.get(i), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
			}
		}
		return sb.toString();
	}

	/** Requests made with a token also send it as "Authorization: OAuth2 <token>". */
	public static void setAuthorization(Oauth2AccessTokenHeader header) {
		authorization = header;
	}
}
