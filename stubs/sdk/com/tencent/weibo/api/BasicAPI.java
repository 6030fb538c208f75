// Stand-in for the Tencent Weibo SDK's API base: each call sends the OAuth2 parameters to the open API (the share stand-in's when url-share is set).
package com.tencent.weibo.api;

import com.lorrazo.lib.XPSService;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class BasicAPI {
	private final String apiVersion;
	private HttpURLConnection connection = null;

	BasicAPI(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/** GET or POST of path with the OAuth2 parameters and the name/value pairs (null values left out); the reply text. */
	final String call(String method, String path, OAuthV2 oauth, String format, String... pairs) throws Exception {
		String[] auth = {"format", format, "oauth_consumer_key", oauth.getClientId(), "access_token", oauth.getAccessToken(),
				"openid", oauth.getOpenid(), "oauth_version", apiVersion, "scope", "all"};
		StringBuilder query = new StringBuilder();
		for (String[] list : new String[][] {auth, pairs}) {
			for (int i = 0; i + 1 < list.length; i += 2) {
				if (list[i + 1] != null) {
					query.append(query.length() > 0 ? "&" : "").append(list[i]).append('=').append(URLEncoder.encode(list[i + 1], "UTF-8"));
				}
			}
		}
		String base = XPSService.getInstance().getConfig() != null ? XPSService.getInstance().getConfig().getStrConfig("url-share") : null;
		String url = (base != null && base.length() > 0 ? base + "tencent/api/" : "https://open.t.qq.com/api/") + path;
		boolean post = "POST".equals(method);
		connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
		connection.setRequestMethod(method);
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}

	public void shutdownConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
