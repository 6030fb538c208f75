/*
 * Shares text, with an optional picture, to Sina Weibo for the generic ShareProvider flow, keeping
 * token and uid in the WeiboSession singleton. promptRetry resets the session and shows an auth
 * dialog whose WeiboLoginListener stores the new token. canSend then reports readiness, submit
 * posts, and getUid resolves and caches the user id. fromWeiboException maps Weibo status codes
 * onto XException codes shared with WeiboOpenApi.
 */
package com.lorrazo.share.weibo;

import android.content.Intent;

import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareProvider;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

/**
 * implement ShareProvider for Sina Weibo
 * 
 */
public final class WeiboShare extends ShareProvider {

	/**
	 * Filled lazily from the singleton by canSend or promptRetry; getAuthUrl and the login
	 * listener read it without that check, so one of those must run first.
	 */
	WeiboSession session;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is treated as an auth result, judged by whether the session now
		// holds a usable token; any other code just ends the flow.
		if (requestCode == 1) {
			if(WeiboSession.getInstance().isReady())
				listener.onSubmit();
			else
				listener.onError(new XException(65544, null));
		} else {
			listener.onDone();
		}
	}

	@Override
	public boolean canSend() {
		if (session == null) {
			session = WeiboSession.getInstance();
		}
		return session.isReady();
	}

	@Override
	public String getAuthUrl() {
		WeiboParameters params = new WeiboParameters();
		params.add("client_id", session.getAppKey());
		params.add("response_type", "code");
		params.add("redirect_uri", session.getCallbackUrl());
		params.add("display", "mobile");
		Weibo weibo = WeiboSession.getInstance().getWeibo();
		// A still-valid token is sent with the authorize request.
		if (weibo.isSessionValid()) {
			params.add("access_token", weibo.getAccessToken().getToken());
		}
		return Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?"
				+ Utility.encodeUrl(params);
	}
	
	@Override
	public void promptRetry() {
		try {
			if (session == null) {
				session = WeiboSession.getInstance();
			}
			session.reset();
			// 设置授权方式
			Utility.setAuthorization(new Oauth2AccessTokenHeader());
		} catch (Exception ex) {
			// A failure while resetting is only logged; the dialog is still shown.
			XLog.getLog().error("SinaApi.login error: ", ex);
		}

		AuthDialog dlgAuth = new AuthDialog(context, this,
				session.getCallbackUrl(), new WeiboLoginListener(this));
		dlgAuth.show();
	}

	final String statusesUpdateUrl = Weibo.SERVER + "statuses/update.json";

	final String statusesUploadUrl = Weibo.SERVER + "statuses/upload.json";

	@Override
	public boolean submit() throws XException {
		Weibo weibo = WeiboSession.getInstance().getWeibo();
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", weibo.getAccessToken().getToken());
		params.add("status", getText());
		try {
			String resp;
			// A non-empty icon resource selects the upload endpoint with it as pic; otherwise
			// plain text goes to update.
			if (getIconResource() != null && getIconResource().length() > 0) {
				params.add("pic", getIconResource());
				resp = weibo.request(getContext(), statusesUploadUrl, params,
						"POST", weibo.getAccessToken());
			} else {
				resp = weibo.request(getContext(), statusesUpdateUrl, params,
						"POST", weibo.getAccessToken());
			}
			XLog.getLog().debug("SianApi.send: " + resp);

			// Any reply without an exception counts as success; its body is only logged.
			return true;
		} catch (WeiboException e) {
			XLog.getLog().error("SianApi.send error: ", e);
			throw fromWeiboException(e);
		} catch (Exception ex) {
			XLog.getLog().error("SianApi.send error2: ", ex);
			throw new XException(65544, ex.getMessage());
		}
	}

	final String getUidUrl = Weibo.SERVER + "account/get_uid.json";

	public String getUid() {
		if (!canSend())
			return null;

		// A cached uid avoids a network request; a fetched one is stored in the session for later
		// calls.
		if (session.getUid() != null)
			return session.getUid();

		Weibo weibo = WeiboSession.getInstance().getWeibo();
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", weibo.getAccessToken().getToken());
		try {
			String resp = weibo.request(getContext(), getUidUrl, params, "GET",
					weibo.getAccessToken());
			XLog.getLog().debug("SianApi.getUid: " + resp);
			JSONObject jobj = new JSONObject(resp);

			String uid = jobj.getString("uid");
			session.setUid(uid);
			return uid;
		} catch (Exception ex) {
			// Every failure, including a reply without uid, yields null instead of an exception.
			XLog.getLog().error("SinaApi.getUid error: ", ex);
			return null;
		}
	}

	protected static XException fromWeiboException(WeiboException te) {
		// 20019 重复发表
		// 21301 发表权限令牌失效
		if (20019 == te.getStatusCode()) {
			return new XException(65546, te
					.getMessage());
		} else if (21301 == te.getStatusCode()) {
			return new XException(65543, te.getMessage());
		} else {
			// Any other status maps to the generic 65544, also used for non-Weibo failures.
			return new XException(65544, te.getMessage());
		}
	}

}
