// Stand-in for the Tencent Weibo SDK's TAPI: post, forward, comment, and the forwards, comments and counts of a status.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI extends BasicAPI {

	public TAPI(String apiVersion) {
		super(apiVersion);
	}

	public String add(OAuthV2 oauth, String format, String content, String clientip) throws Exception {
		return call("POST", "t/add", oauth, format, "content", content, "clientip", clientip);
	}

	public String reAdd(OAuthV2 oauth, String format, String content, String clientip, String reid) throws Exception {
		return call("POST", "t/re_add", oauth, format, "content", content, "clientip", clientip, "reid", reid);
	}

	public String comment(OAuthV2 oauth, String format, String content, String clientip, String reid) throws Exception {
		return call("POST", "t/comment", oauth, format, "content", content, "clientip", clientip, "reid", reid);
	}

	public String reList(OAuthV2 oauth, String format, String flag, String rootid, String pageflag, String pagetime,
			String reqnum, String twitterid) throws Exception {
		return call("GET", "t/re_list", oauth, format, "flag", flag, "rootid", rootid, "pageflag", pageflag, "pagetime", pagetime,
				"reqnum", reqnum, "twitterid", twitterid);
	}

	public String reCount(OAuthV2 oauth, String format, String ids, String flag) throws Exception {
		return call("GET", "t/re_count", oauth, format, "ids", ids, "flag", flag);
	}
}
