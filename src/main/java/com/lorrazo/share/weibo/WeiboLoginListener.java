/*
 * Turns the redirect URL that the Weibo auth dialog reports into a stored token and a callback on
 * the owning WeiboShare's listener. A URL carrying an access token is saved directly. A URL
 * carrying an authorization code is first exchanged for a token with a POST request. Error
 * parameters become onDone or onError. It reads owner.session and owner.listener, so the owner
 * must have its session set before the dialog reports back, which promptRetry does before showing
 * the dialog.
 */
package com.lorrazo.share.weibo;

import android.os.Bundle;

import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.AuthListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

/**
 * implements callback for the Weibo auth dialog.
 *
 */
final class WeiboLoginListener implements AuthListener {

	/**
	 * Provider whose session receives the token and whose listener is told the outcome.
	 */
	final WeiboShare owner;
	
	WeiboLoginListener(WeiboShare owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(String url) {
        XLog.getLog().debug("Sina LoginDialogListener.onComplete");
        
        Bundle values = Utility.parseUrl(url);

        String error = values.getString("error");
        String error_code = values.getString("error_code");

        // Keys with a trailing colon are tried only when neither plain error key is present, so a
        // plain key always wins.
        if (error == null && error_code == null) {
            error = values.getString("error:");
            error_code = values.getString("error_code:");
        }

        if (error == null && error_code == null) {
            if (values.getString("access_token") != null || values.getString("access_token:") != null) {
        		owner.session.saveToken(values);
        		owner.listener.onSubmit();
            } else if (values.getString("code") != null){
                try{
                    String code = values.getString("code");
                    Weibo weibo = WeiboSession.getInstance().getWeibo();
                    WeiboParameters params = new WeiboParameters();
                	params.add("client_id", owner.session.getAppKey());
                	params.add("client_secret", Weibo.getAppSecret());
                    params.add("grant_type", "authorization_code");
                    params.add("code", code);
                	params.add("redirect_uri", owner.session.getCallbackUrl());

					// The code is exchanged under the configured url-share base when that config
					// is set, else at the Weibo token endpoint. The JSON reply must hold
					// access_token, expires_in and uid, or getString throws into the catch below.
					String share = XPSService.getInstance().getConfig().getStrConfig("url-share");
					String resp = weibo.request(owner.getContext(), share != null ? share + "weibo/oauth2/access_token" : "https://open.weibo.cn/oauth2/access_token", params,
							"POST", null);
					XLog.getLog().debug("SianApi.access_token received");
                	JSONObject object = new JSONObject(resp);
                	Bundle b = new Bundle();
                	b.putString("access_token", object.getString("access_token"));
                	b.putString("expires_in", object.getString("expires_in"));
                	b.putString("uid", object.getString("uid"));
                	owner.session.saveToken(b);
                	owner.listener.onSubmit();
                }catch(Exception e){
                	XLog.getLog().error("Sina LoginDialogListener.onError: ", e);
                    owner.listener.onError(new XException(65544, e.getMessage()));
                }
            } else {
                // No token, no code and no error is reported as a generic failure.
                XLog.getLog().error("Sina LoginDialogListener.onError: "+ url);
            	owner.listener.onError(new XException(65544, "" + "api error!"));
            }
        } else if ("access_denied".equals(error)) {
            // 用户或授权服务器拒绝授予数据访问权限
        	owner.listener.onDone();
        } else {
            // 其他错误
            XLog.getLog().debug("Sina LoginDialogListener.onError: " + error + error_code);
        	// error_code and error are joined with no separator, so a missing one shows as null in
        	// the message.
        	owner.listener.onError(new XException(73728, error_code + error));
        }
	}

	@Override
	public void onError(String error) {
   		XLog.getLog().debug("Sina LoginDialogListener.onError: " + error);
		owner.listener.onError(new XException(65544, error));
	}

	@Override
	public void onCancel() {
   		XLog.getLog().debug("Sina LoginDialogListener.onCancel()");
   		// Cancelling the dialog is reported the same way as an access_denied redirect.
   		owner.listener.onDone();
	}

}
