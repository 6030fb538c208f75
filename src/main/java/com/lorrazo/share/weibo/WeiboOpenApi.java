/*
 * Reads and writes Weibo data through its HTTP API, using the token held by the WeiboSession
 * singleton. It covers user profiles, a user's timeline with paging, reposts and comments of a
 * status, repost and comment counts, and creating reposts and comments. Each call builds
 * WeiboParameters and passes them to requestObject or requestArray, which add the access token and
 * send the request; the JSON reply is then parsed into ShareData or ShareStatus objects. Weibo
 * failures are translated by WeiboShare.fromWeiboException, other failures including missing JSON
 * keys become XException 65544, and a missing Weibo instance becomes 65543.
 */
package com.lorrazo.share.weibo;

import android.content.Context;

import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;
import com.lorrazo.share.ShareItem;
import com.lorrazo.share.ShareService;
import com.lorrazo.share.model.ShareData;
import com.lorrazo.share.model.ShareStatus;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * retrive information from weibo open api.
 * 
 */
public final class WeiboOpenApi implements ShareService {

	private Context context = null;
	
	public WeiboOpenApi(Context context) {
		this.context = context;
	}

	/**
	 * Endpoint paths are joined to Weibo.SERVER once per instance when the fields initialise.
	 */
	final String userTimelineUrl = Weibo.SERVER + "statuses/user_timeline.json";

	final String userInfoUrl = Weibo.SERVER + "users/show.json";

	final String repostTimelineUrl = Weibo.SERVER
			+ "statuses/repost_timeline.json";

	final String commentsUrl = Weibo.SERVER + "comments/show.json";

	final String repostUrl = Weibo.SERVER + "statuses/repost.json";

	final String commentCreateUrl = Weibo.SERVER + "comments/create.json";

	final String countUrl = Weibo.SERVER + "statuses/count.json";

	@Override
	public ShareData getAccount() throws XException {
		// A fresh WeiboShare resolves the uid from the session cache or a get_uid request; null
		// means no usable token.
		String uid = new WeiboShare().getUid();
		if(uid == null) throw new XException(65543, "Weibo auth invalid.");
		return login(uid, null);
	}

	@Override
	public ShareData login(String uid, String name) throws XException {
		WeiboParameters params = new WeiboParameters();

		// A non-null uid wins; the screen name is sent only when uid is null.
		if (uid != null) {
			params.add("uid", uid);
		} else {
			params.add("screen_name", name);
		}
		// call out
		JSONObject json = requestObject(userInfoUrl, params, "GET");

		// parse response to ShareData object
		ShareData shareData = new ShareData();
		shareData.parse(json);

		return shareData;
	}

	@Override
	public List<IXData> listItems(ShareItem item) throws XException {
		String uid = new WeiboShare().getUid();
		if(uid == null) throw new XException(65543, "Weibo auth invalid.");
		return listItemsFiltered(uid, null, item);
	}
	
	@Override
	public List<IXData> listItemsFiltered(String uid, String name, ShareItem item) throws XException {
		WeiboParameters params = new WeiboParameters();

		if (uid != null) {
			params.add("uid", uid);
		} else {
			params.add("screen_name", name);
		}
		// Paging is driven by item: a status above 1 pages further back, a status of 1 or below
		// asks for the first id statuses, and a null item asks for 100. With content set, content
		// is the max_id, count is id plus one, and the first returned status is dropped below. For
		// example, status 2, content 5000 and id 20 send max_id 5000 and count 21 and keep up to
		// 20. Without content, status 2 and id 20 send page 3 and count 20.
		boolean hasMax = false;
		String max = null;
		if (item != null) {
			if ( item.status > 1) {
				if (item.content != null) {
					// Round-tripping through Long means a non-numeric content throws
					// NumberFormatException here, outside the try below.
					max = String.valueOf(Long.parseLong(item.content));
					params.add("max_id", max);
					params.add("count", String.valueOf(item.id + 1));
					hasMax = true;
				} else {
					params.add("page", String.valueOf(item.status + 1));
					params.add("count", String.valueOf(item.id));
				}

			} else {
				params.add("count", String.valueOf(item.id));
			}
		} else {
			params.add("count", "100");
		}

		// call out
		JSONObject json = requestObject(userTimelineUrl, params, "GET");

		// parse response to a list of ShareStatus object
		try {
			List<IXData> statuses = toStatusList(json
					.getJSONArray("statuses"), false);
			if (hasMax && statuses.size() > 0) {
				statuses.remove(0);
			}
			// Only a status of exactly 1 updates item.total, and only when the reply has
			// total_number.
			if (item != null && 1 == item.status) { // refresh statuses, reset
													// total
				if (json.has("total_number")) {
					item.total = json.getInt("total_number");
				}
			}
			return statuses;
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.getStatuses error: ", ex);
			throw new XException(65544, ex.getMessage());
		}

	}

	/**
	 * Lists up to 50 reposts of status id, parsed as retweeted statuses; shareType is not read.
	 */
	@Override
	public List<IXData> listFriends(String id, String shareType)
			throws XException {
		WeiboParameters params = new WeiboParameters();
		params.add("id", id);
		params.add("count", "50");

		// call out
		JSONObject json = requestObject(repostTimelineUrl, params, "GET");

		// parse response to a list of ShareStatus object
		try {
			return toStatusList(json.getJSONArray("reposts"), true);
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.getForwardStatuses error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	/**
	 * Lists up to 50 comments on status id, parsed as retweeted statuses; theme is not read.
	 */
	@Override
	public List<IXData> listGroups(String id, String theme) throws XException {

		WeiboParameters params = new WeiboParameters();
		params.add("id", id);
		params.add("count", "50");

		// call out
		JSONObject json = requestObject(commentsUrl, params, "GET");

		// parse response to a list of ShareStatus object
		try {
			return toStatusList(json.getJSONArray("comments"), true);
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.getCommentStatuses error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	@Override
	public int[] getCounts(String ids) throws XException {
		WeiboParameters params = new WeiboParameters();
		params.add("ids", ids);

		// call out
		JSONArray jsonArr = requestArray(countUrl, params, "GET");

		// parse repost and comment counts of the first entry
		try {
			// Only the first entry of the reply is read, so with several ids the counts are for
			// that entry alone. An empty array throws here and becomes 65544.
			JSONObject json = jsonArr.getJSONObject(0);
			return new int[] {json.getInt("reposts"),
					json.getInt("comments") };
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.getCommentStatuses error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	/**
	 * Reposts status id with content as the repost text and returns the new status id.
	 */
	@Override
	public String post(String id, String content) throws XException {
		WeiboParameters params = new WeiboParameters();
		params.add("id", id);
		params.add("status", content);

		// call out
		JSONObject json = requestObject(repostUrl, params, "POST");

		try {
			return json.getString("id");
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.forward error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	/**
	 * Comments on status id with content as the comment text and returns the new comment id.
	 */
	@Override
	public String repost(String id, String content) throws XException {
		WeiboParameters params = new WeiboParameters();
		params.add("id", id);
		params.add("comment", content);

		// call out
		JSONObject json = requestObject(commentCreateUrl, params, "POST");

		try {
			return json.getString("id");
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi.forward error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	/**
	 * The token is added to params, so the caller's params object also carries it after the call.
	 */
	private JSONObject requestObject(String url, WeiboParameters params,
			String httpMethod) throws XException {
		Weibo weibo = WeiboSession.getInstance().getWeibo();
		if(weibo == null) throw new XException(65543, "Weibo auth invalid.");
		try {
			params.add("access_token", weibo.getAccessToken().getToken());
			String resp = weibo.request(context, url, params, httpMethod, weibo
					.getAccessToken());
			return new JSONObject(resp);
		} catch (WeiboException e) {
			XLog.getLog().error("SinaOpenApi request error: ", e);
			// Weibo errors keep their own mapping, so status 21301 gives 65543 rather than the
			// generic 65544.
			throw WeiboShare.fromWeiboException(e);
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi request error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	/**
	 * Same as requestObject, but for replies whose top level is a JSON array.
	 */
	private JSONArray requestArray(String url, WeiboParameters params,
			String httpMethod) throws XException {
		Weibo weibo = WeiboSession.getInstance().getWeibo();
		if(weibo == null) throw new XException(65543, "Weibo auth invalid.");
		try {
			params.add("access_token", weibo.getAccessToken().getToken());
			String resp = weibo.request(context, url, params, httpMethod, weibo
					.getAccessToken());
			return new JSONArray(resp);
		} catch (WeiboException e) {
			XLog.getLog().error("SinaOpenApi request2 error: ", e);
			throw WeiboShare.fromWeiboException(e);
		} catch (Exception ex) {
			XLog.getLog().error("SinaOpenApi request2 error: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	private static List<IXData> toStatusList(JSONArray jsonArr, boolean retweeted) throws JSONException {
		if (jsonArr == null)
			return null;

		int len = jsonArr.length();
		List<IXData> list = new ArrayList<IXData>(len);
		for(int i = 0; i < len; i++) {
			ShareStatus status = new ShareStatus();
			status.parse(jsonArr.getJSONObject(i), retweeted);
			// Every parsed status gets the same fixed data id.
			status.setDataId(-9999);
			list.add(status);
		}		
		return list;
	}
}
