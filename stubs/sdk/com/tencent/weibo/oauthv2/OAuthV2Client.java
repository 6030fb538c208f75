// Stand-in for the Tencent Weibo SDK's OAuthV2Client: the implicit-grant authorisation URL (the share stand-in's when url-share is set) and the parsing of its answer.
package com.tencent.weibo.oauthv2;

import com.lorrazo.lib.XPSService;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class OAuthV2Client {

	public static String generateImplicitGrantUrl(OAuthV2 oauth) throws Exception {
		String base = XPSService.getInstance().getConfig() != null ? XPSService.getInstance().getConfig().getStrConfig("url-share") : null;
		return (base != null && base.length() > 0 ? base + "tencent/oauth2/authorize" : "https://open.t.qq.com/cgi-bin/oauth2/authorize")
				+ "?client_id=" + URLEncoder.encode(oauth.getClientId(), "UTF-8") + "&response_type=token&redirect_uri="
				+ URLEncoder.encode(String.valueOf(oauth.redirectUri), "UTF-8");
	}

	/** Reads "access_token=..&expires_in=..&openid=..&openkey=.." into oauth; true (status 0) when a token and an openid came. */
	public static boolean parseAccessTokenAndOpenId(String response, OAuthV2 oauth) {
		String token = null, openid = null;
		for (String pair : response.split("[&#]")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = pair.substring(0, eq), value;
			try {
				value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			} catch (Exception e) {
				continue;
			}
			if ("access_token".equals(name)) {
				token = value;
			} else if ("expires_in".equals(name)) {
				oauth.setExpiresIn(value);
			} else if ("openid".equals(name)) {
				openid = value;
			} else if ("openkey".equals(name)) {
				oauth.setOpenkey(value);
			}
		}
		if (token == null || token.length() == 0 || openid == null) {
			oauth.setStatus(2);
			return false;
		}
		oauth.setAccessToken(token);
		oauth.setOpenid(openid);
		oauth.setStatus(0);
		return true;
	}
}
