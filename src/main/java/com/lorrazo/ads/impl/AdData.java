package com.lorrazo.ads.impl;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 广告数据: 广告服务器get.do返回的JSON, 及下载到本地的图片路径.
 */
public final class AdData implements Serializable {
	/**
	 * A missing "id" sets adId to null, and parseJson then returns false. Any adId held before is
	 * overwritten in both cases.
	 */
	private static final long serialVersionUID = 1L;

	private String adId; // 版位所持的为版位ID, 服务器返回的为广告ID
	private String unitId;
	private int type; // 3: 图片显示在图标位置
	private String title;
	private int duration; // 显示秒数
	private String imageUrl;
	private String gifUrl;
	private String clickUrl;
	private String linkUrl;
	private String imagePath;
	private String gifPath;
	private String cachePath;
	private String requestUrl;
	private String content; // 广告JSON原文, 无广告时为null

	public final String getAdId() {
		return adId;
	}

	public final void setAdId(String adId) {
		this.adId = adId;
	}

	public final String getUnitId() {
		return unitId;
	}

	public final void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public final int getType() {
		return type;
	}

	public final String getTitle() {
		return title;
	}

	public final int getDuration() {
		return duration;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final String getGifUrl() {
		return gifUrl;
	}

	public final String getClickUrl() {
		return clickUrl;
	}

	public final String getLinkUrl() {
		return linkUrl;
	}

	public final String getImagePath() {
		return imagePath;
	}

	public final void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public final String getGifPath() {
		return gifPath;
	}

	public final void setGifPath(String gifPath) {
		this.gifPath = gifPath;
	}

	public final String getCachePath() {
		return cachePath;
	}

	public final void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public final void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public final String getContent() {
		return content;
	}

	/**
	 * 解析get.do返回的广告: {id, unitid, type, title, duration, image, gif, click, link}.
	 * 
	 * @return 有广告ID时为true
	 */
	public final boolean parseJson(JSONObject json) {
		adId = json.optString("id", null);
		// If "unitid" is absent, the unit ID already held is kept.
		unitId = json.optString("unitid", unitId);
		type = json.optInt("type", 1);
		title = json.optString("title", null);
		duration = json.optInt("duration", 5);
		imageUrl = json.optString("image", null);
		gifUrl = json.optString("gif", null);
		clickUrl = json.optString("click", null);
		// Falls back to the click URL, so "click" has to be read before "link".
		linkUrl = json.optString("link", clickUrl);
		content = json.toString();
		return adId != null;
	}

	/**
	 * 以新广告的数据更新, 保留本对象的adId(版位ID).
	 */
	public final void update(AdData ad) {
		unitId = ad.unitId;
		type = ad.type;
		title = ad.title;
		duration = ad.duration;
		imageUrl = ad.imageUrl;
		gifUrl = ad.gifUrl;
		clickUrl = ad.clickUrl;
		linkUrl = ad.linkUrl;
		imagePath = ad.imagePath;
		gifPath = ad.gifPath;
		cachePath = ad.cachePath;
		requestUrl = ad.requestUrl;
		content = ad.content;
	}

	/**
	 * 清除广告数据, 保留adId.
	 */
	public final void reset() {
		// A new AdData holds nulls and zeros, so after reset type and duration are 0, not the
		// parse defaults 1 and 5. adId is kept because update never copies it.
		update(new AdData());
	}
}
