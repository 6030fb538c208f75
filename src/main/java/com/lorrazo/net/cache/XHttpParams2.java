/*
 * Builds the custom HTTP headers that go on an Apache HttpClient request: a User-Agent built from
 * device details, a locale-based Accept-Language, optional authorization and user tokens, a device
 * id, and, once keys are set, a timestamped request key with a signature. The Context constructor
 * sets up DeviceInfo and reads the app version name, which the User-Agent includes. setKeys must
 * be called before applyHeaders for the key and signature headers to be added. User-Agent and
 * Accept-Language are built on first use and kept in fields, so later locale or network changes do
 * not show up.
 */
package com.lorrazo.net.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

import com.lorrazo.util.DeviceInfo;
import com.lorrazo.util.Logger;
import com.lorrazo.util.RequestSigner;

/**
 * Http request params.
 */
public final class XHttpParams2 {

	/** Authorization header. */
	private String authToken;
	/** User token */
	private String userToken;
	/** User-agent header. */
	String userAgent;
	/** A wanted response language code(lowercase ISO 639-1). */
	String acceptLanguage;
	/** Query string. */
	private String queryString;
	/** Key suffix. */
	private String keySuffix;
	/** Request key */
	private String requestKey;
	/** Application secret key for signing */
	private String signSecret;
	/** Application version */
	String appVersion;

	/**
	 * Created on first call to getInstance through the no-arg constructor, which neither sets up
	 * DeviceInfo nor sets appVersion.
	 */
	private static XHttpParams2 instance;

	public static XHttpParams2 getInstance() {
		if (instance == null) {
			instance = new XHttpParams2();
		}
		return instance;
	}

	private XHttpParams2() {
	}

	public XHttpParams2(Context context) {
		try {
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			// DeviceInfo is set up only while it has no unique id, so building a second instance
			// does not repeat the setup.
			if(deviceInfo.getUniqueId() == null){
				deviceInfo.setContext(context);
				deviceInfo.initialize(context);
			}
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// When the package lookup fails, appVersion stays null and the User-Agent shows "null"
			// after the slash.
			Logger.getCurrent().logException("XHttpParams init error: ", ex);
		}
	}
	
	/**
	 * Sets keys for signing request.
	 * @param requestKey Unique key for each http headers.
	 * @param signSecret Application secret key.
	 */
	public final void setKeys(String requestKey, String signSecret){
		this.requestKey = requestKey;
		this.signSecret = signSecret;
	}
	
	/**
	 * Append query string to url.
	 * @param url The url
	 * @return Query string appended.
	 */
	public final String appendQuery(String url) {
		if (url != null) {
			if (queryString == null) {
				url = url.trim();
			} else {
				StringBuilder sb = new StringBuilder(256);
				sb.append(url.trim());
				// A url that already has a '?' after its first character gets '&' before the
				// query, so "a?x=1" becomes "a?x=1&" plus the query, while "a" becomes "a?" plus
				// it.
				if (url.indexOf('?') > 0) {
					sb.append('&');
				} else {
					sb.append('?');
				}
				sb.append(queryString);
				url = sb.toString();
			}
		}
		return url;
	}
	
	/**
	 * Applies headers to http request. include "User-Agent", "Accept-Language".
	 * @param request Instance of {@link HttpRequestBase}
	 */
	public final void applyHeaders(HttpRequestBase request){
		// Resulting form is model/version (platform;osVersion;screenSize;s;operator;wifi or wwan).
		if (userAgent == null) {
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			StringBuilder sb = new StringBuilder(128);
			sb.append(deviceInfo.getModel());
			sb.append('/');
			sb.append(appVersion);
			sb.append(" (");
			sb.append(deviceInfo.getPlatform());
			sb.append(';');
			sb.append(deviceInfo.getOsVersion());
			sb.append(';');
			sb.append(deviceInfo.getScreenSize());
			sb.append(";s;");
			
			sb.append(deviceInfo.getNetworkOperator());
			sb.append(';');
			if (deviceInfo.isWifiConnected()) {
				sb.append("wifi");
			} else {
				sb.append("wwan");
			}
			sb.append(')');
			userAgent = sb.toString();
		}
		request.addHeader("User-Agent", userAgent);
		if (authToken != null){
			request.addHeader("Authorization", authToken);
		}
		if (userToken != null){
			request.addHeader("XPS-Usertoken", userToken);
		}
		// For English in the US this gives "en-us"; an empty country leaves a trailing dash, as in
		// "en-".
		if (acceptLanguage == null) {
			StringBuilder sb = new StringBuilder(8);
			sb.append(Locale.getDefault().getLanguage());
			sb.append('-');
			sb.append(Locale.getDefault().getCountry());
			acceptLanguage = sb.toString().toLowerCase(Locale.getDefault());
		}
		request.addHeader("Accept-Language", acceptLanguage);
		request.addHeader("XPS-ID", DeviceInfo.getInstance().getUniqueId());
		// XPS-KEY has the form yyyyMMddHHmmss-requestKey, with -keySuffix added when a suffix is
		// set, using local device time.
		if (requestKey != null && requestKey.length() > 0){
			StringBuilder sb = new StringBuilder(128);
			sb.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
	        sb.append('-');
	        sb.append(requestKey);
	        if (keySuffix != null && keySuffix.length() > 0){
	        	sb.append('-');
	        	sb.append(keySuffix);
	        }
	        String key = sb.toString();
	        sb.delete(0, sb.length());
	        request.addHeader("XPS-KEY", key);
	        if (signSecret != null && signSecret.length() > 0){
	        	// This compares exact classes, so a subclass of HttpPost is signed through the
	        	// URI-path branch below.
	        	if(request.getClass() == HttpPost.class){
	        		sb.append(signSecret);
	                sb.append(key);
	                HttpEntity entity = ((HttpPost) request).getEntity();
	                if (entity != null){
	                	InputStream is = null;
	                	try {					
	                		is = entity.getContent();
	    				} catch (Exception e) {
	    					Logger.getCurrent().logException("XHttpHeaders.setHeader", e);
	    				}
	    				// If getContent threw an exception, is is still null here and is passed to
	    				// sign as it is.
	    				RequestSigner.init();
	    				request.addHeader("XPS-SIGN", RequestSigner.sign(sb.toString(), is));
	                } else {
	                	RequestSigner.init();
	    				request.addHeader("XPS-SIGN", RequestSigner.sign(sb.toString()));
	                }
					sb.delete(0, sb.length());
	        	} else {
		        	// For requests other than POST, the signed text is the secret, then the key,
		        	// then the URI path. The query string is not part of it.
		        	URI uri = request.getURI();
		        	sb.append(signSecret);
		        	sb.append(key);
		        	sb.append(uri.getPath());
			        RequestSigner.init();
					request.addHeader("XPS-SIGN", RequestSigner.sign(sb.toString()));
					sb.delete(0, sb.length());
	        	}
	        }
		}
	}

}
