/*
 * Tencent Weibo share provider that logs in in one of two ways and posts text through TAPI.add.
 * One way is an activity result carrying an OAuthV2 object; the other is an AuthDialog whose
 * callbacks go to TencentLoginListener. Outcomes are reported through the inherited listener as
 * onSubmit, onError or onDone. The session field is filled lazily only by canSend and promptRetry,
 * so onActivityResult, getAuthUrl and submit rely on one of those having run first.
 */
package com.lorrazo.share.tencent;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareProvider;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

/**
 * 腾讯微博登录程序句柄
 *
 */
public final class TencentLoginHandler extends ShareProvider {
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 请求码为1且结果码为2时，extras中带有OAuth对象
		if (requestCode == 1) {
			if (resultCode == 2) {
				Bundle bundle = data.getExtras();
				OAuthV2 oauth = (OAuthV2) bundle.getSerializable("oauth");
				// applyOAuth stores and saves the credentials only when the OAuth status is 0.
				// Otherwise it clears them, and this reports error 65544.
				if (session.applyOAuth(oauth)) {
					listener.onSubmit();
				} else {
					listener.onError(new XException(65544, null));
				}
			} else {
				listener.onDone();
			}
		} else {
			listener.onDone();
		}
	}

	@Override
	public final boolean canSend() {
		if (session == null) session = TencentSession.getInstance();
		return(session.isReady());
	}

	@Override
	public final String getAuthUrl() {
		String url = null;
		try {
			// On failure the error is only logged, and null is returned as the URL.
			url = OAuthV2Client.generateImplicitGrantUrl(session.getOAuth());
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.login error:", e);
		}
		return(url);
	}

	@Override
	public final void promptRetry() {
		if (session == null) session = TencentSession.getInstance();
		// Stored credentials are wiped before the dialog opens, so a failed retry leaves no old
		// token behind. The dialog is given "access_token=" and a new TencentLoginListener bound
		// to this handler.
		session.reset();
		AuthDialog dialog = new AuthDialog(context, this, "access_token=", new TencentLoginListener(this), (byte) 0);
		dialog.show();
	}
	
	@Override
	public final boolean submit() throws XException {
        TAPI tapi = new TAPI("2.a");
		String response = null;
		JSONObject jobj = null;
		try {
			String content = getText();
			// Only the text from getText is sent; there is no image path here.
			response = tapi.add(session.getOAuth(), "json", content, "127.0.0.1");
			tapi.shutdownConnection();
			tapi = null;
			XLog.getLog().debug("TencentActivity.send: " + response);
			jobj = new JSONObject(response);
			Object obj = jobj.get("data");
			// Success means only that the response has a non-null "data" field. The XException
			// thrown on failure is caught again below and rebuilt from jobj, so its code and
			// message still come from the response.
			if (obj == null || obj.equals(JSONObject.NULL)) {
				XLog.getLog().error("TencentApi.send error.");
				throw toXException(jobj, null);
			} else {
				return(true);
			}
		} catch (Exception e) {
			XLog.getLog().error("TencentApi.send error:", e);
			// tapi is non-null here only if the failure came before the connection was closed
			// above.
			if (tapi != null) tapi.shutdownConnection();
			throw toXException(jobj, e.getMessage());
		}
	}
	
	/**
	 * Same mapping as in TencentApi: "msg" overrides the message, a "ret" of 3 gives 65543, and
	 * anything else gives 65544.
	 */
	static private XException toXException(JSONObject obj, String msg) {
		if (obj != null) {
			try {
				if (obj.has("msg")) {
					msg = obj.getString("msg");
				}
				if (obj.has("ret") && (3 == obj.getInt("ret"))) {
					return(new XException(65543, msg));
				}
			} catch (Exception e) {}
		}
		return(new XException(65544, msg));
	}
    
    /**
     * Package-visible so that TencentLoginListener can reach the session during dialog callbacks.
     */
    TencentSession session;
}
