// Stand-in for the Facebook SDK 4.x's ShareDialog: show(activity, content) posts the content to the feed (the share stand-in's when url-share is set).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.lorrazo.lib.XPSService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ShareDialog {
	public static void show(Activity activity, final ShareContent content) {
		String base = XPSService.getInstance().getConfig() != null ? XPSService.getInstance().getConfig().getStrConfig("url-share") : null;
		final String url = base != null && base.length() > 0 ? base + "facebook/feed" : "https://graph.facebook.com/me/feed";
		new Thread("facebook-share") {
			@Override
			public void run() {
				try {
					StringBuilder body = new StringBuilder("title=").append(encode(content.title)).append("&text=").append(encode(content.description))
							.append("&link=").append(encode(content.link)).append("&image=").append(encode(content.image));
					for (SharePhoto photo : content.photos) {
						body.append("&photo=").append(encode(photo.imageUrl != null ? photo.imageUrl
								: photo.bitmap != null ? "bitmap:" + photo.bitmap.getWidth() + "x" + photo.bitmap.getHeight() : null))
								.append("&caption=").append(encode(photo.caption));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static String encode(Object value) throws java.io.UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8");
	}
}
