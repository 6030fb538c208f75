/*
 * Holds request settings in a lazily created shared instance and turns them into HTTP headers and
 * URLs. init loads device info and the app version, both used by getUserAgent. The setters store
 * auth, user token, signing key and secret, and extra URL parameters. Three header methods, for
 * Apache requests, HttpURLConnection and a plain map, write the same base headers. When a sign key
 * is set, they also write an XPS-KEY made of local time, key and an optional user id, and, with a
 * secret, an XPS-SIGN MD5 over secret, key and either the POST body or the URL path.
 */
package com.lorrazo.xlib.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 统一处理http header
 */
public class XHttpParams {

	/**
	 * Created by the first getInstance call and shared after that.
	 */
	private static XHttpParams instance;

	/**
	 * Query text appended to every URL by getUrl, given without a leading ? or &.
	 */
	private String urlAddOnsParams;
	/**
	 * Language tag cached by getLang on its first call.
	 */
	String lang;
	// keep application's version name
	String appVersion;
	/** cache for uesr-agent string */
	String userAgentCache;

	// if set, set "Authorization" in http header
	private String basicAuth;
	// if set, set "XPS-Usertoken" in http header
	private String userToken;
	// if set, sign key
	private String signKey;
	// if set, sign secret
	private String signSecret;
	/**
	 * Appended to XPS-KEY when non-empty.
	 */
	private String userId;
	
	public static XHttpParams getInstance() {
		if (instance == null)
			instance = new XHttpParams();
		return instance;
	}
	
	/**
	 * Must run before the first getUserAgent call, which caches its result. A missing package is
	 * logged and leaves appVersion null.
	 */
	public void init(Context context) {
		try {
			XDevice.getInstance().init(context);
			XDevice.getInstance().loadDeviceInfo(context);
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			XLog.getLog().error("XHttpParams init error: ", e);
		}
	}
	
	/**
	 * A key alone adds only XPS-KEY; XPS-SIGN also needs a non-empty secret.
	 */
	public void setSign(String key, String secret) {
		signKey = key;
		signSecret = secret;
	}

	public void setBasicAuth(String auth) {
		basicAuth = auth;
	}

	/**
	 * only set id,token
	 * @param id uid
	 * @param token the user token
	 */
	public void setUsertoken(String id, String token) {
		userId = id;
		userToken= token;
	}
	
	/**
	 * Built once and cached, so the network type and other device values are those at the first
	 * call. The format is device/appVersion (os;osVersion;screen;s;operator;wifi or wwan).
	 */
	public String getUserAgent() {
		if (userAgentCache == null) {
	        // An instance other than the shared one borrows the shared instance's app version.
	        if (appVersion == null)
	        	appVersion = getInstance().appVersion;
	        XDevice dev = XDevice.getInstance();
        	StringBuilder sb = new StringBuilder(128);
        	sb.append(dev.getDeviceName());
        	sb.append('/');
        	sb.append(appVersion);
        	sb.append(" (");
        	sb.append(dev.getOsName());
        	sb.append(';');
        	sb.append(dev.getOsVersion());
        	sb.append(';');
        	sb.append(dev.getScreenSize());
        	sb.append(";s;");
        	sb.append(dev.getNetworkOperator());
        	sb.append(';');
        	if (dev.isWiFiAvailable())
        		sb.append("wifi");
        	else
        		sb.append("wwan");
        	sb.append(')');
        	userAgentCache = sb.toString();
		}
		return userAgentCache;
	}
	
	public String getLang() {
		// A default locale of English, United States gives "en-us". The value is cached, so later
		// locale changes are not seen.
		if (lang == null)
			lang = new StringBuilder(8).append(Locale.getDefault().getLanguage()).append('-')
			.append(Locale.getDefault().getCountry()).toString().toLowerCase(Locale.getDefault());
		return lang;
	}

	public String getUrl(String url) {
		if (url != null) {
			if (urlAddOnsParams == null)
				url = url.trim();
			else {
				StringBuilder sb = new StringBuilder(256);
				sb.append(url.trim());
				if (url.indexOf('?') > 0)
					sb.append('&');
				else
					sb.append('?');
				sb.append(urlAddOnsParams);
				url = sb.toString();
			}
		}
		return url;
	}
	
	public void setUrlAddOnsParams(String params) {
		urlAddOnsParams = params;
	}
	
	/**
	 * For a POST, the entity must already be on the request, since its content is read for the
	 * signature.
	 */
	public void setHeaders(HttpRequestBase base) {
		base.addHeader("User-Agent", getUserAgent());
		if (basicAuth != null)
			base.addHeader("Authorization", basicAuth);
		if (userToken != null)
			base.addHeader("XPS-Usertoken", userToken);
		// for different lang
		base.addHeader("Accept-Language", getLang());
    	base.addHeader("XPS-ID", XDevice.getInstance().getDeviceId());
    	if (signKey != null && signKey.length()> 0) {
    		// KEY = time str "-" key...
    		StringBuilder sb = new StringBuilder(128);
    		// XPS-KEY is 14 digits of local time at second precision, then '-' and the key, and,
    		// with a user id, another '-' and the id.
    		sb.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
    		sb.append('-');
    		sb.append(signKey);
    		if (userId != null && userId.length() > 0) {
    			sb.append('-');
    			sb.append(userId);
    		}
    		String key = sb.toString();
    		// The builder is reused for the signature input.
    		sb.delete(0, sb.length());
    		base.addHeader("XPS-KEY", key);
    		// Only a request whose class is exactly HttpPost signs its body. Every other request,
    		// subclasses included, signs the URL path.
    		if (signSecret != null && signSecret.length() > 0) {
    			// SIGN = md5(secret + key + body) for POST, md5(secret + key + path) otherwise
    			if (base.getClass() == HttpPost.class) {
	    			sb.append(signSecret);
	    			sb.append(key);
	    			HttpPost postBase = (HttpPost) base;
	    			HttpEntity entity = postBase.getEntity();
	    			// The body stream is hashed after secret plus key. If getContent throws, the
	    			// error is logged and a null stream is passed on.
	    			if (entity != null) {
		    			InputStream stream = null;
	    				try {
							stream = entity.getContent();
	    				} catch (Exception e) {
							XLog.getLog().error("XHttpHeaders.setHeader", e);
	    				}
		    			base.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString(), stream));
	    			} else
	    				base.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));
    			} else {
	    			// getPath leaves out the query, so the add-on parameters from getUrl are not
	    			// part of the signature.
	    			URI uri = base.getURI();
	    			sb.append(signSecret);
	    			sb.append(key);
	    			sb.append(uri.getPath());
	    			base.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));   				
    			}
    			sb.delete(0, sb.length());
    		}
    	}
	}

	/**
	 * Writes the same headers for an HttpURLConnection, except that XPS-SIGN always covers the URL
	 * path, even when a body is posted.
	 */
	public void setHeaders(HttpURLConnection conn) {
		conn.setRequestProperty("User-Agent", getUserAgent());
		if (basicAuth != null)
			conn.setRequestProperty("Authorization", basicAuth);
		if (userToken != null)
			conn.setRequestProperty("XPS-Usertoken", userToken);

    	conn.setRequestProperty("Accept-Language", this.getLang());
    	conn.setRequestProperty("XPS-ID", XDevice.getInstance().getDeviceId());
    	if (signKey != null && signKey.length()> 0) {
    		// KEY = time str "-" key...
    		StringBuilder sb = new StringBuilder(128);
    		sb.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
    		sb.append('-');
    		sb.append(signKey);
    		if (userId != null && userId.length() > 0) {
    			sb.append('-');
    			sb.append(userId);
    		}
    		String key = sb.toString();
    		sb.delete(0, sb.length());
    		conn.setRequestProperty("XPS-KEY", key);
    		if (signSecret != null && signSecret.length() > 0) {
    			// SIGN = md5(secret + key + path); the body is not signed here
    			sb.append(signSecret);
    			sb.append(key);
    			sb.append(conn.getURL().getPath());
    			conn.setRequestProperty("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));  
    			sb.delete(0, sb.length());
    		}
    	}
	}

	/**
	 * Returns the same headers as a map for callers that set headers themselves. uri is parsed
	 * only to take its path for the signature, so the full request URL should be passed.
	 */
	public HashMap<String, String> getHeaders(String uri) {
		HashMap<String, String> map = new HashMap<String, String>(5);
		map.put("User-Agent", getUserAgent());
		map.put("Accept-Language", getLang());
		if (basicAuth != null)
			map.put("Authorization", basicAuth);
		if (userToken != null)
			map.put("XPS-Usertoken", userToken);
    	map.put("XPS-ID", XDevice.getInstance().getDeviceId());
    	if (signKey != null && signKey.length()> 0) {
    		// KEY = time str "-" key...
    		StringBuilder sb = new StringBuilder(128);
    		sb.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
    		sb.append('-');
    		sb.append(signKey);
    		if (userId != null && userId.length() > 0) {
    			sb.append('-');
    			sb.append(userId);
    		}
    		String key = sb.toString();
    		sb.delete(0, sb.length());
    		map.put("XPS-KEY", key);
    		if (signSecret != null && signSecret.length() > 0) {
    			// SIGN = md5(secret + key + path)
    			Uri u = Uri.parse(uri);
    			sb.append(signSecret);
    			sb.append(key);
    			sb.append(u.getPath());
    			map.put("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));    
    			sb.delete(0, sb.length());
    		}
    	}
    	return map;
	}

}
