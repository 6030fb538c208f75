/*
 * Implements the ShareService calls against the Tencent Weibo SDK: each method builds a fresh SDK
 * API object, sends one request signed with the OAuthV2 held by the TencentSession singleton,
 * closes the connection and hands the JSON text to parseResponse. parseResponse returns the "data"
 * object or throws an XException built by toXException from the response's "msg" and "ret" fields.
 * The list methods turn each element of the "info" array into a ShareStatus. Any failure that is
 * not already an XException is logged and rethrown as XException code 65544. TencentSession.share
 * must have run first, or getOAuth returns null.
 */
package com.lorrazo.share.tencent;

import com.tencent.weibo.api.StatusesAPI;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.api.UserAPI;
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
 * 腾讯微博API执行程序
 *
 */
public final class TencentApi implements ShareService {
	/**
	 * 获取用户信息
	 */
	@Override
	public final ShareData getAccount() throws XException {
		UserAPI userAPI = new UserAPI(URL_SERVER);
		try {
			String response = userAPI.info(TencentSession.getInstance().getOAuth(), RETURN_FORMAT);
			// Closing the connection and nulling the reference right after the request keeps the
			// finally block from closing it a second time, while a failure before this point still
			// gets the connection closed there.
			userAPI.shutdownConnection();
			userAPI = null;
			JSONObject jobj = parseResponse(response);
			ShareData result = new ShareData();
			result.readJson(jobj);
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getUserInfo error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (userAPI != null) userAPI.shutdownConnection();
		}
	}
	
	/**
	 * 获取其他人信息
	 */
	@Override
	public final ShareData login(String openId, String openName) throws XException {
		UserAPI userAPI = new UserAPI(URL_SERVER);
		try {
			// Same flow as getAccount, but asks for the account named by openName and openId.
			String response = userAPI.otherInfo(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, openName, openId);
			userAPI.shutdownConnection();
			userAPI = null;
			JSONObject jobj = parseResponse(response);
			ShareData result = new ShareData();
			result.readJson(jobj);
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getUserInfo error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (userAPI != null) userAPI.shutdownConnection();
		}
	}
	
	/**
	 * 获取所有信息列表
	 */
	@Override
	public final List<IXData> listItems(ShareItem query) throws XException {
		StatusesAPI statusAPI = new StatusesAPI(URL_SERVER);
		try {
			String response;
			if (query != null) {
				// A status above 1 sends page flag "1" with query.time in seconds. For example, a
				// time of 1,500,000 ms gives pageTime 1500. Any other status sends flag "0" and
				// time 0.
				String pageFlag = (query.status > 1 ? "1" : "0");
				long pageTime = (query.status > 1 ? query.time.getTime() / 1000 : 0);
				// query.id and query.content fill the two positions that the null-query branch
				// fills with "100" and "0".
				response = statusAPI.broadcastTimeline(TencentSession.getInstance().getOAuth(), RETURN_FORMAT,
						pageFlag, String.valueOf(pageTime), String.valueOf(query.id), query.content, QUERY_TYPE, QUERY_PROPERTY);
			} else {
				response = statusAPI.broadcastTimeline(TencentSession.getInstance().getOAuth(), RETURN_FORMAT,
						"0", "0", "100", "0", QUERY_TYPE, QUERY_PROPERTY);
			}
			statusAPI.shutdownConnection();
			statusAPI = null;
			JSONObject jobj = parseResponse(response);
			JSONArray array = jobj.getJSONArray(FIELD_INFO);
			List<IXData> result = null;
			if (array != null) {
				int size = array.length();
				result = new ArrayList<IXData>(size);
				for (int i = 0; i < size; i++) {
					ShareStatus status = new ShareStatus();
					status.readJson(array.getJSONObject(i), false);
					// Every status built here gets the data id -9999.
					status.setDataId(-9999);
					result.add(status);
				}
			}
			// The total count is copied back into the caller's query only when its status is
			// exactly 1 and the response has "totalnum". Later pages leave query.total unchanged.
			if (query != null && 1 == query.status && jobj.has(FIELD_TOTALNUM)) {
				query.total = jobj.getInt(FIELD_TOTALNUM);
			}
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getStatuses error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (statusAPI != null) statusAPI.shutdownConnection();
		}
	}

	/**
	 * 获取某人信息列表
	 */
	@Override
	public final List<IXData> listItemsFiltered(String openId, String openName, ShareItem query) throws XException {
		StatusesAPI statusAPI = new StatusesAPI(URL_SERVER);
		try {
			String response;
			if (query != null) {
				String pageFlag = (query.status > 1 ? "1" : "0");
				long pageTime = (query.status > 1 ? query.time.getTime() / 1000 : 0);
				// Mirrors listItems, but passes openName and openId so that only that account's
				// timeline is requested. The null-query branch calls usersTimeline rather than
				// userTimeline.
				response = statusAPI.userTimeline(TencentSession.getInstance().getOAuth(), RETURN_FORMAT,
						pageFlag, String.valueOf(pageTime), String.valueOf(query.id), query.content,
						openName, openId, QUERY_TYPE, QUERY_PROPERTY);
			} else {
				response = statusAPI.usersTimeline(TencentSession.getInstance().getOAuth(), RETURN_FORMAT,
						"0", "0", "100", "0", openName, openId, QUERY_TYPE, QUERY_PROPERTY);
			}
			statusAPI.shutdownConnection();
			statusAPI = null;
			JSONObject jobj = parseResponse(response);
			JSONArray array = jobj.getJSONArray(FIELD_INFO);
			List<IXData> result = null;
			if (array != null) {
				int size = array.length();
				result = new ArrayList<IXData>(size);
				for (int i = 0; i < size; i++) {
					ShareStatus status = new ShareStatus();
					status.readJson(array.getJSONObject(i), false);
					status.setDataId(-9999);
					result.add(status);
				}
			}
			if (query != null && 1 == query.status && jobj.has(FIELD_TOTALNUM)) {
				query.total = jobj.getInt(FIELD_TOTALNUM);
			}
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getStatuses error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (statusAPI != null) statusAPI.shutdownConnection();
		}
	}

	/**
	 * 调用reList获取列表（flag为0）
	 */
	@Override
	public final List<IXData> listFriends(String openId, String openName) throws XException {
		TAPI tAPI = new TAPI(URL_SERVER);
		try {
			// The flag "0" selects this list. When openName is null, openId is sent in its place.
			String response = tAPI.reList(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, "0",
					(openName == null ? openId : openName), "0", "0", "100", openId);
			tAPI.shutdownConnection();
			tAPI = null;
			JSONObject jobj = parseResponse(response);
			JSONArray array = jobj.getJSONArray(FIELD_INFO);
			List<IXData> result = null;
			if (array != null) {
				int size = array.length();
				result = new ArrayList<IXData>(size);
				for (int i = 0; i < size; i++) {
					ShareStatus status = new ShareStatus();
					// Unlike the timeline methods, readJson is called here with true.
					status.readJson(array.getJSONObject(i), true);
					status.setDataId(-9999);
					result.add(status);
				}
			}
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getStatuses error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (tAPI != null) tAPI.shutdownConnection();
		}
	}
	
	/**
	 * 调用reList获取列表（flag为1）
	 */
	@Override
	public final List<IXData> listGroups(String openId, String openName) throws XException {
		TAPI tAPI = new TAPI(URL_SERVER);
		try {
			// Identical to listFriends except that the flag is "1".
			String response = tAPI.reList(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, "1",
					(openName == null ? openId : openName), "0", "0", "100", openId);
			tAPI.shutdownConnection();
			tAPI = null;
			JSONObject jobj = parseResponse(response);
			JSONArray array = jobj.getJSONArray(FIELD_INFO);
			List<IXData> result = null;
			if (array != null) {
				int size = array.length();
				result = new ArrayList<IXData>(size);
				for (int i = 0; i < size; i++) {
					ShareStatus status = new ShareStatus();
					status.readJson(array.getJSONObject(i), true);
					status.setDataId(-9999);
					result.add(status);
				}
			}
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getStatuses error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (tAPI != null) tAPI.shutdownConnection();
		}
	}

	/**
	 * 获取转播数、评论数
	 */
	@Override
	public final int[] getCounts(String key) throws XException {
		TAPI tAPI = new TAPI(URL_SERVER);
		try {
			String response = tAPI.reCount(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, key, FIELD_SOURCE);
			tAPI.shutdownConnection();
			tAPI = null;
			JSONObject jobj = parseResponse(response);
			// The data object holds one entry keyed by the requested key. The result is {count,
			// mcount} from that entry, and a missing field throws JSONException, which becomes
			// code 65544.
			jobj = jobj.getJSONObject(key);
			int[] result = { jobj.getInt(FIELD_COUNT), jobj.getInt(FIELD_MCOUNT) };
			return(result);
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.getReCount error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (tAPI != null) tAPI.shutdownConnection();
		}
	}

	/**
	 * 转发信息
	 */
	@Override
	public final String post(String text, String imageFile) throws XException {
		TAPI tAPI = new TAPI(URL_SERVER);
		try {
			// imageFile and text are sent through reAdd. The returned id is the "id" field of the
			// response's data object.
			String response = tAPI.reAdd(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, imageFile, "127.0.0.1", text);
			tAPI.shutdownConnection();
			tAPI = null;
			JSONObject jobj = parseResponse(response);
			return(jobj.getString(FIELD_ID));
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.forward error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (tAPI != null) tAPI.shutdownConnection();
		}
	}
	
	/**
	 * 评论信息
	 */
	@Override
	public final String repost(String text, String rootId) throws XException {
		TAPI tAPI = new TAPI(URL_SERVER);
		try {
			// Sends text as a comment under rootId and returns the new item's "id" from data.
			String response = tAPI.comment(TencentSession.getInstance().getOAuth(), RETURN_FORMAT, rootId, "127.0.0.1", text);
			tAPI.shutdownConnection();
			tAPI = null;
			JSONObject jobj = parseResponse(response);
			return(jobj.getString(FIELD_ID));
		} catch (XException e) {
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.comment error:", e);
			throw new XException(65544, e.getMessage());
		} finally {
			if (tAPI != null) tAPI.shutdownConnection();
		}
	}
	
	/*
	 * 检查返回数据的合法性，并提取data字段
	 */
	private static JSONObject parseResponse(String response) throws XException {
		JSONObject result = null;
		try {
			// If the text cannot be parsed, result stays null, so the catch builds a 65544
			// exception carrying only the parser's message.
			result = new JSONObject(response);
			// get throws JSONException when "data" is absent. That case reaches the catch with
			// result set, so "msg" and "ret" are still read.
			Object obj = result.get(FIELD_DATA);
			if (obj != null && !obj.equals(JSONObject.NULL)) {
				// A data value that is not a JSONObject throws ClassCastException here. Callers
				// wrap that in code 65544.
				return((JSONObject) obj);
			}
			// A present but JSON-null data field is turned into an exception built from the
			// response alone.
			XException xe = toXException(result, null);
			XLog.getLog().error("TencentApi return error:", xe);
			throw xe;
		} catch (JSONException e) {
			XLog.getLog().error("TencentApi return error:", e);
			throw toXException(result, e.getMessage());
		}
	}
	
	/**
	 * A "msg" field in the response replaces the passed message. A "ret" of 3 yields code 65543,
	 * and every other case yields 65544. Any error while reading these fields is ignored and falls
	 * through to 65544 with whatever message was set so far.
	 */
	static private XException toXException(JSONObject obj, String msg) {
		if (obj != null) {
			try {
				if (obj.has(FIELD_MSG)) {
					msg = obj.getString(FIELD_MSG);
				}
				if (obj.has(FIELD_CODE) && (3 == obj.getInt(FIELD_CODE))) {
					return(new XException(65543, msg));
				}
			} catch (Exception e) {}
		}
		return(new XException(65544, msg));
	}

	/**
	 * Request constants and the JSON field names read from Tencent responses. FIELD_SOURCE is the
	 * last argument passed to reCount.
	 */
	private static final String RETURN_FORMAT = "json";
	private static final String URL_SERVER = "2.a";
	private static final String QUERY_TYPE = "0";
	private static final String QUERY_PROPERTY = "0";
	private static final String FIELD_DATA = "data";
	private static final String FIELD_INFO = "info";
	private static final String FIELD_ID = "id";
	private static final String FIELD_MSG = "msg";
	private static final String FIELD_CODE = "ret";
	private static final String FIELD_COUNT = "count";
	private static final String FIELD_MCOUNT = "mcount";
	private static final String FIELD_TOTALNUM = "totalnum";
	private static final String FIELD_SOURCE = "2";
}
