/*
 * Turns one Sina Weibo or Tencent Weibo status JSON into an article row in the article table. The
 * text goes to title, the time to pubDate, the poster to author and icon, and the counts and
 * source into a fresh extProps. A reposted original, unless the caller marks the item as coming
 * from a repost list, adds root-id, a summary of its author and text, and a second image. Images
 * become type-3 media with guid "this" or "source", and are written only when at least one was
 * found.
 */
package com.lorrazo.share.model;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.data.JsonPropSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条微博：guid为微博id，title为正文，summary为转发的原微博；
 * extProps: service、forward_count、comment_count、root-id（原微博id）、source（来源）；
 * 内容图片（类型3）：guid为this的是本微博的图片，source的是原微博的图片
 */
public class ShareStatus extends XPSArticle {
	private static final long serialVersionUID = 1L;

	/** 与文章保存在同一表中 */
	@Override
	public String getTableName() {
		return "xpsarticle";
	}

	/**
	 * 新浪微博
	 * @param retweeted 转发或评论列表中的一条，其中的原微博即当前微博，不再解析
	 */
	public void parse(JSONObject json, boolean retweeted) throws JSONException {
		// A missing id throws JSONException; it is the only required field of the outer status.
		guid = json.getString("id");
		title = json.optString("text");
		try {
			// Sina dates use English day and month names, so Locale.US keeps them parseable on
			// devices set to other locales. A missing or malformed date leaves pubDate null.
			pubDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(json.optString("created_at"));
		} catch (java.text.ParseException e) {
			pubDate = null;
		}
		JSONObject user = json.optJSONObject("user");
		if (user != null) {
			author = user.optString("screen_name");
			// A missing avatar stays null rather than becoming empty, unlike screen_name.
			mIconUrl = user.optString("profile_image_url", null);
		}
		extProps = new JsonPropSet(new JSONObject());
		extProps.setAttribute("service", "sina");
		extProps.setAttribute("forward_count", json.optInt("reposts_count"));
		extProps.setAttribute("comment_count", json.optInt("comments_count"));
		// Strips HTML tags, so an anchor wrapped around a client name leaves just the name.
		extProps.setAttribute("source", json.optString("source").replaceAll("<[^>]*>", ""));
		ArrayList<XPSMedia> medias = new ArrayList<XPSMedia>(2);
		addMedia(medias, "this", json.optString("bmiddle_pic", null));
		JSONObject source = retweeted ? null : json.optJSONObject("retweeted_status");
		if (source != null) {
			// An original without an id throws here, after the outer fields have already been set.
			extProps.setAttribute("root-id", source.getString("id"));
			user = source.optJSONObject("user");
			// The summary has the form "@name: text", or just the text when the original has no
			// user object.
			summary = (user != null ? "@" + user.optString("screen_name") + ": " : "") + source.optString("text");
			addMedia(medias, "source", source.optString("bmiddle_pic", null));
		}
		if (medias.size() > 0) {
			setMedias(3, medias);
		}
	}

	/**
	 * 腾讯微博
	 * @param retweeted 转播或点评列表中的一条，其中的原微博即当前微博，不再解析
	 */
	public void readJson(JSONObject json, boolean retweeted) throws JSONException {
		guid = json.getString("id");
		// origtext is preferred, with text as the fallback.
		title = json.optString("origtext", json.optString("text"));
		// Tencent gives seconds, so the value is multiplied to milliseconds; a missing timestamp
		// yields time 0 rather than null.
		pubDate = new Date(json.optLong("timestamp") * 1000L);
		author = json.optString("nick");
		mIconUrl = json.optString("head", null);
		extProps = new JsonPropSet(new JSONObject());
		extProps.setAttribute("service", "tencent");
		extProps.setAttribute("forward_count", json.optInt("count"));
		extProps.setAttribute("comment_count", json.optInt("mcount"));
		extProps.setAttribute("source", json.optString("from"));
		ArrayList<XPSMedia> medias = new ArrayList<XPSMedia>(2);
		JSONArray images = json.optJSONArray("image");
		// Only the first image of each array is kept.
		addMedia(medias, "this", images != null ? images.optString(0, null) : null);
		JSONObject source = retweeted ? null : json.optJSONObject("source");
		if (source != null) {
			extProps.setAttribute("root-id", source.getString("id"));
			// Unlike Sina, there is no "@" prefix, and the nick part is always present even when
			// empty.
			summary = source.optString("nick") + ": " + source.optString("origtext", source.optString("text"));
			images = source.optJSONArray("image");
			addMedia(medias, "source", images != null ? images.optString(0, null) : null);
		}
		if (medias.size() > 0) {
			setMedias(3, medias);
		}
	}

	/**
	 * Null or empty URLs are skipped, so a status without pictures adds no media.
	 */
	private static void addMedia(ArrayList<XPSMedia> medias, String guid, String url) {
		if (url != null && url.length() > 0) {
			XPSMedia media = new XPSMedia();
			media.guid = guid;
			media.setIconUrl(url);
			medias.add(media);
		}
	}
}
