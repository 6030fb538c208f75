// Stand-in for the Tencent Weibo SDK's UserAPI: the signed-in user, and another user by name or openid.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

public class UserAPI extends BasicAPI {

	public UserAPI(String apiVersion) {
		super(apiVersion);
	}

	public String info(OAuthV2 oauth, String format) throws Exception {
		return call("GET", "user/info", oauth, format);
	}

	public String otherInfo(OAuthV2 oauth, String format, String name, String fopenid) throws Exception {
		return call("GET", "user/other_info", oauth, format, "name", name, "fopenid", fopenid);
	}
}
