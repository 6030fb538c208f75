/*
 * Builds a share account from a Sina Weibo or Tencent Weibo user JSON by mapping each service's
 * field names onto common keys in a fresh JsonPropSet. loadProps then keeps that set as innerProps
 * and copies guid, title, summary and the icon URL into the data fields. setProps does the same as
 * loadProps.
 */
package com.lorrazo.share.model;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.JsonPropSet;

import org.json.JSONObject;

/**
 * 微博帐号：guid、名称（title）、头像（iconurl）、简介（summary）和微博数（statuses_count），
 * 保存在innerProps中，作为微博频道的innerProps
 */
public class ShareData extends XPSData {
	private static final long serialVersionUID = 1L;

	/**
	 * 新浪微博用户
	 */
	public void parse(JSONObject json) {
		JsonPropSet props = new JsonPropSet(new JSONObject());
		// Prefers "idstr" and falls back to "id" read as a string. Missing text fields become
		// empty strings and a missing count becomes 0.
		props.setAttribute("guid", json.optString("idstr", json.optString("id")));
		props.setAttribute("title", json.optString("screen_name"));
		props.setAttribute("iconurl", json.optString("profile_image_url"));
		props.setAttribute("summary", json.optString("description"));
		props.setAttribute("statuses_count", json.optInt("statuses_count"));
		loadProps(props);
	}

	/**
	 * 腾讯微博用户
	 */
	public void readJson(JSONObject json) {
		JsonPropSet props = new JsonPropSet(new JSONObject());
		props.setAttribute("guid", json.optString("openid"));
		props.setAttribute("title", json.optString("nick"));
		props.setAttribute("iconurl", json.optString("head"));
		props.setAttribute("summary", json.optString("introduction"));
		props.setAttribute("statuses_count", json.optInt("tweetnum"));
		loadProps(props);
	}

	public void loadProps(JsonPropSet props) {
		innerProps = props;
		// A null set clears innerProps but leaves the previously copied fields as they were.
		if (props != null) {
			guid = props.getString("guid");
			title = props.getString("title");
			summary = props.getString("summary");
			mIconUrl = props.getString("iconurl");
		}
	}

	public void setProps(JsonPropSet props) {
		loadProps(props);
	}
}
