/*
 * Decides at construction whether a link is web or RTSP, which it leaves to the dialog, or some
 * other scheme, for which it builds an Intent with AppUtils.parseUrlIntent. canHandle reports the
 * non-web case and isExternal whether an Intent was produced. open starts that Intent and swallows
 * any failure.
 */
package com.lorrazo.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.util.AppUtils;

import java.util.Locale;

/**
 * 广告页中的非网页链接(应用、market:、tel:等), 以AppUtils.parseUrlIntent转为Intent打开.
 */
final class UrlHandler {
	private final boolean web;
	private final Intent intent;

	UrlHandler(Context context, String url) {
		String lower = url.toLowerCase(Locale.getDefault());
		// 网页和RTSP链接由对话框处理
		web = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("rtsp://");
		intent = web ? null : AppUtils.parseUrlIntent(context, url, null);
	}

	final boolean canHandle() {
		return !web;
	}

	/** 有应用可打开该链接 */
	final boolean isExternal() {
		return intent != null;
	}

	final void open(Activity activity) {
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
