// Stand-in for the Tencent Weibo SDK's StatusesAPI: the signed-in user's statuses and a user's (or users') timeline.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

public class StatusesAPI extends BasicAPI {

	public StatusesAPI(String apiVersion) {
		super(apiVersion);
	}

	public String broadcastTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum, String lastid,
			String type, String contenttype) throws Exception {
		return call("GET", "statuses/broadcast_timeline", oauth, format, "pageflag", pageflag, "pagetime", pagetime, "reqnum", reqnum,
				"lastid", lastid, "type", type, "contenttype", contenttype);
	}

	public String userTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum, String lastid,
			String name, String fopenid, String type, String contenttype) throws Exception {
		return call("GET", "statuses/user_timeline", oauth, format, "pageflag", pageflag, "pagetime", pagetime, "reqnum", reqnum,
				"lastid", lastid, "name", name, "fopenid", fopenid, "type", type, "contenttype", contenttype);
	}

	public String usersTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum, String lastid,
			String names, String fopenids, String type, String contenttype) throws Exception {
		return call("GET", "statuses/users_timeline", oauth, format, "pageflag", pageflag, "pagetime", pagetime, "reqnum", reqnum,
				"lastid", lastid, "names", names, "fopenids", fopenids, "type", type, "contenttype", contenttype);
	}
}
