// Stand-in for the Sina Weibo SDK v1's Weibo: the client singleton, its token, and its HTTP requests (to the share stand-in when url-share is set).
package com.weibo.net;

import android.content.Context;

import com.lorrazo.lib.XPSService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Weibo {
	public static String SERVER = share("weibo/2/", "https://api.weibo.com/2/");
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = share("weibo/oauth2/authorize", "https://api.weibo.com/oauth2/authorize");

	private static Weibo instance = null;
	private static String appKey = null;
	private static String appSecret = null;
	private AccessToken accessToken = null;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getAppSecret() {
		return appSecret;
	}

	public void setupConsumerConfig(String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/** A token is valid while it is set and not expired (expiresIn is a time in ms, 0 for never). */
	public boolean isSessionValid() {
		return accessToken != null && accessToken.getToken() != null && accessToken.getToken().length() > 0
				&& (accessToken.getExpiresIn() == 0 || System.currentTimeMillis() < accessToken.getExpiresIn());
	}

	/** GET (parameters in the query) or POST (form body; a "pic" file path is sent as its bytes in base64). */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token) throws WeiboException {
		try {
			int pic = params.keys.indexOf("pic");
			if (pic >= 0) {
				params.values.set(pic, android.util.Base64.encodeToString(read(new FileInputStream(params.values.get(pic))), android.util.Base64.NO_WRAP));
			}
			String query = Utility.encodeUrl(params);
			boolean post = "POST".equals(httpMethod);
			HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
			conn.setRequestMethod(httpMethod);
			if (token != null && Utility.authorization != null) {
				conn.setRequestProperty("Authorization", "OAuth2 " + token.getToken());
			}
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			String body = new String(read(status < 400 ? conn.getInputStream() : conn.getErrorStream()), "UTF-8");
			conn.disconnect();
			if (status != 200) {
				JSONObject error = new JSONObject(body);
				throw new WeiboException(error.optString("error"), error.optInt("error_code", status));
			}
			return body;
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(String.valueOf(e), -1);
		}
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** The share stand-in's address (setting url-share) + path when set, else the vendor's address. */
	private static String share(String path, String vendor) {
		String base = XPSService.getInstance().getConfig() != null ? XPSService.getInstance().getConfig().getStrConfig("url-share") : null;
		return base != null && base.length() > 0 ? base + path : vendor;
	}
}
