/*
 * Loads one ad away from the UI thread. The constructor prepares request parameters and an ad
 * cache, and load() starts the task with an AdRequest. doInBackground fetches and parses the ad
 * description, then downloads its image and GIF into the unit's cache path. onPostExecute hands
 * the AdData and the result back to the AdSource on the main thread. A null result means success,
 * and every failure becomes an AdSlot carrying a code simplified by errorAd.
 */
package com.lorrazo.ads.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrazo.ads.AdManager;
import com.lorrazo.ads.AdSlot;
import com.lorrazo.ads.AdSource;
import com.lorrazo.ads.AdTargeting;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.net.cache.XDownloadCache;
import com.lorrazo.net.cache.XHttpParams2;
import com.lorrazo.net.cache.XHttpRequest;
import com.lorrazo.util.DeviceInfo;
import com.lorrazo.util.Logger;
import com.lorrazo.util.RequestSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class AdLoadTask extends AsyncTask<Object, Integer, Object> {

	// 共享的请求参数，主要用来传递应用ID和KEY
	private static XHttpParams2 sharedLoader = null;

	protected static XHttpParams2 getSharedLoader() {
		return sharedLoader;
	}

	public AdLoadTask(Context context) {
		DeviceInfo.getInstance().setContext(context);
		XDownloadCache.init(context);

		this.loader = new XHttpParams2(context);
		this.loader.setKeys(AdManager.getInstance().getAppId(), AdManager
				.getInstance().getAppKey());

		AdLoadTask.sharedLoader = this.loader;
		this.cache = new AdCache(context);
	}

	public final void load(AdSource adLoader, AdTargeting params) {
		// AsyncTask allows execute only once per instance, so each ad load needs a new AdLoadTask.
		this.execute(new AdRequest(adLoader, params));
	}

	// fields
	private XHttpParams2 loader;
	private AdCache cache;

	private AdSlot fetchAd(final AdData ad, final AdTargeting params) {

		XHttpRequest fetcher = new XHttpRequest();
		fetcher.setRequestParams(this.loader);

		StringBuffer url = new StringBuffer(256);
		url.append(adHost()).append("get.do");
		// If the configured host already contains a "?", the unit id is joined with "&" instead of
		// starting a new query string.
		if (url.indexOf("?") > 0) {
			url.append("&");
		} else {
			url.append("?");
		}
		url.append("unitid=").append(ad.getUnitId());

		// 请求附加参数
		if (params != null) {
			HashMap<String, String> vals = params.toParams();
			if (vals != null) {
				if (vals.size() > 0) {
					Iterator<String> iterator = vals.keySet().iterator();
					while (iterator.hasNext()) {
						String k = iterator.next();
						String v = vals.get(k);
						// Null or empty values are skipped. Keys are appended as they are, and
						// only the values are UTF-8 URL-encoded.
						if (v != null && v.length() > 0) {
							url.append('&');
							url.append(k).append('=');
							try {
								url.append(URLEncoder.encode(v, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
							}
						}
					}
				}
			}
		}

		// 解析返回数据
		byte[] bytes = fetcher.get(url.toString());
		// A transport error is reported before any parsing, with its code passed through errorAd.
		if (fetcher.errorCode != 0) {
			return errorAd(fetcher.errorCode, fetcher.errorMessage);
		}
		try {
			String text = new String(bytes, "UTF-8");
			JSONObject json = new JSONObject(text);
			if (json.has("error")) {
				JSONObject errorJson = json.getJSONObject("error");
				Logger.getCurrent().error(
						"LoadAd error: " + errorJson.toString());

				return errorAd(69632,
						errorJson.getString("message"));
			}
			// A parse failure or a missing ad id maps to internal code 69632, which errorAd turns
			// into 1000.
			if (!ad.parseJson(json) || ad.getAdId() == null) {
				Logger.getCurrent().error("LoadAd error: no adid");
				return errorAd(69632, "Invaild data.");
			}
			ad.setRequestUrl(url.toString());
		} catch (Exception e) {
			Logger.getCurrent().logException("LoadAd error: ", e);
			return errorAd(69632, "Invaild data.");
		}

		// The cache directory depends on the unit id, and downloaded files are placed inside it.
		ad.setCachePath(this.cache.getCachedPath(ad.getUnitId()));

		// 下载广告
		String imageUrl = ad.getImageUrl();
		if (imageUrl != null && imageUrl.length() > 0) {
			StringBuilder localPath = new StringBuilder(String.valueOf(ad
					.getCachePath()));
			RequestSigner.prepare();
			// The file name is the signature of the URL, so the same URL always maps to the same
			// cached file.
			String fn = RequestSigner.sign(imageUrl); // 以签名值统一文件名
			localPath.append(fn).append(".img");
			fetcher.downloadFile(imageUrl, localPath.toString());
			if (fetcher.errorCode != 0) {
				return errorAd(fetcher.errorCode, fetcher.errorMessage);
			}
			ad.setImagePath(localPath.toString());
		}

		// 下载广告
		String gifUrl = ad.getGifUrl();
		// The length check keeps substring in range, since the last four characters become the
		// extension, for example "a/b.gif" gives ".gif".
		if (gifUrl != null && gifUrl.length() > 3) {
			StringBuilder localPath = new StringBuilder(String.valueOf(ad
					.getCachePath()));
			RequestSigner.prepare();
			String fn = RequestSigner.sign(gifUrl); // 以签名值统一文件名
			localPath.append(fn).append(gifUrl.substring(gifUrl.length() - 4));
			fetcher.downloadFile(gifUrl, localPath.toString());
			if (fetcher.errorCode != 0) {
				return errorAd(fetcher.errorCode, fetcher.errorMessage);
			}
			ad.setGifPath(localPath.toString());
		}

		// A null result tells the host that the ad loaded successfully.
		return null;
	}

	@Override
	protected final Object doInBackground(Object... tasks) {
		AdRequest request = (AdRequest) tasks[0];

		AdData ad = new AdData();
		// The unit id comes from the host's getAdId.
		ad.setUnitId(request.getHost().getAdId());
		request.setAd(ad);

		request.setResult(this.fetchAd(ad, request.getParams()));
		return request;
	}

	@Override
	protected final void onPostExecute(Object task) {
		AdRequest request = (AdRequest) task;

		super.onPostExecute(request);

		// This runs on the main thread, so the host receives both the filled AdData and the error
		// slot, or null, there.
		request.getHost().onAdResponse(request.getAd(), request.getResult());
	}

	// 广告服务器: 设置url-ads, 缺省为代码原值
	static String adHost() {
		XPSConfig config = XPSService.getInstance().getConfig();
		String host = config == null ? null : config.getStrConfig("url-ads");
		// Falls back to the built-in server when the "url-ads" setting is missing or empty.
		return host != null && host.length() > 0 ? host : "http://adserver.example/admob/mobile/ad/";
	}

	private static AdSlot errorAd(int errorCode, String errorMessage) {
		// Worked example: 69736 becomes 1001 and 73728 becomes 9001, while an unlisted code such
		// as 69640 becomes 69640 - 69632 = 8.
		if (errorCode == 0)
			return null;

		// 错误代码转换为简化后的错误代码
		switch (errorCode) {
		case 69632:
			return new AdSlot(1000, errorMessage);
		case 69736:
			return new AdSlot(1001, errorMessage);
		case 73728:
			return new AdSlot(9001, errorMessage);
		}
		return new AdSlot(errorCode - 69632,
				errorMessage);
	}
}
