/*
 * Hands control to outside applications and back to a home application, using the "XWtoken" string
 * from config. launchExternal copies the token's key=value pairs into the Intent, or starts a
 * re-login flow instead when the token has expired. It then removes internal "x_" extras and adds
 * a flattened "param" string before starting the activity. goHome resolves the home app id from
 * the same token and opens it, or shows a dialog or toast when no launch intent exists.
 * getHomeIconName uses that id to pick between two icon names.
 */
package com.lorrazo.xps.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class XWIntegration {

	/** 附带xwtoken参数，打开外部应用；token过期时转到重新登录 */
	public static boolean launchExternal(Activity activity, Intent intent){
		// Token injection and the expiry check are skipped for ACTION_VIEW intents.
		if(!Intent.ACTION_VIEW.equals(intent.getAction())){
			String xwtoken = XPSService.getInstance().getConfig().getXWtoken();
			if(null != xwtoken && xwtoken.length() > 0){
				StringTokenizer st = new StringTokenizer(xwtoken, "&");
				while(st.hasMoreTokens()){
					String kv = st.nextToken();
					int eq = kv.indexOf('=');
					// A pair needs an '=' after at least one character. For "a=1&b=2", extras
					// a="1" and b="2" are added, while "=x" or "flag" are dropped.
					if(eq > 0){
						intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
					}
				}
			}
			intent.putExtra("XWappid", activity.getPackageName());
			// Re-login happens only when the caller asked for the check with an "XWtokenExpired"
			// extra. It is started for result with request code 1 and counts as handled, so the
			// target is not opened.
			if(intent.hasExtra("XWtokenExpired") && XPSService.getInstance().getConfig().isXWtokenExpired()){
				Toast.makeText(activity, R.string.tokenExpired, Toast.LENGTH_LONG).show();
				XPSDataIntent relogin = new XPSDataIntent(activity, XPSService.getInstance().getSettingChannel());
				relogin.putExtra("x_relogin", true);
				activity.startActivityForResult(relogin, 1);
				return true;
			}
		}
		
		Bundle extras = intent.getExtras();
		if(null != extras && extras.size() > 0){
			// Iterates over a copy of the key set because removeExtra changes the Bundle during
			// the loop. "x_call_outer" is added only after this removal, so it survives.
			for(String key : new ArrayList<String>(extras.keySet())){
				if(key.startsWith("x_")){
					intent.removeExtra(key);
				}
			}
		}
		intent.putExtra("x_call_outer", true);
		if(intent.hasExtra("XWtoken")){
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if(intent.hasExtra("XWappid")){
			StringBuilder param = new StringBuilder(128);
			Bundle all = intent.getExtras();
			// Joins every non-"x_" extra as key=value with '&', in Bundle key order. Values are
			// read with getString, so a value that is not a String adds "null".
			for(String key : all.keySet()){
				if(!key.startsWith("x_")){
					if(param.length() > 0){
						param.append('&');
					}
					param.append(key);
					param.append('=');
					param.append(all.getString(key));
				}
			}
			intent.putExtra("param", param.toString());
		}
		
		try{
			activity.startActivity(intent);
			return true;
		}
		catch(Throwable thr){
			XLog.getLog().error("XWIntegration open error:", thr);
			return false;
		}
	}

	public final void goHome(Activity activity, String strError, String btnLink){
		String xwAppId = getAppIdentifier(activity);
		
		Intent inse = UiHelper.obtain().getOpenAppIntent(activity, xwAppId, null, null);
		if(null != inse){
			try{ 
				inse.removeCategory(Intent.CATEGORY_LAUNCHER);
				activity.startActivity(inse);
			}
			catch(Throwable thr){
				XLog.getLog().error("toHomeApp error: ", thr);
			}
		}
		else{
			if(null != strError && null != btnLink && btnLink.length() > 0){
				AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
				dlg.setMessage(strError);
				dlg.setNegativeButton(R.string.cancel, new DismissListener(this));
				dlg.setPositiveButton(R.string.confirm, new LinkClickListener(this, btnLink));
				AlertDialog dialog = dlg.create();
				dialog.setOwnerActivity(activity);
				dialog.show();				
			}
			else{
				Toast.makeText(activity, activity.getString(R.string.appNotFound, xwAppId), Toast.LENGTH_LONG).show();
			}			
		}
	}
	
	/** 通过xwtoken字符串，获取XWappid */
	private static String getAppIdentifier(Context context){
		String xwtoken = XPSService.getInstance().getConfig().getXWtoken();
		String xwAppId = null;
		if(null != xwtoken && xwtoken.length() > 0){
			int idx = xwtoken.indexOf("XWappid=");
			if(idx >= 0){
				xwAppId = xwtoken.substring(idx + "XWappid=".length());
				int keypos = xwAppId.indexOf('&');
				// The id is cut at the next '&' only when that '&' is beyond index 1. With
				// "a=1&XWappid=com.app&b=2" this yields "com.app". When the key is absent or there
				// is no token, the defaultAppId resource is used.
				if(keypos > 1){
					xwAppId = xwAppId.substring(0, keypos);
				}
			}
			else{
				xwAppId = context.getResources().getString(R.string.defaultAppId);
			}
		}
		else{
			xwAppId = context.getResources().getString(R.string.defaultAppId);
		}
		return xwAppId;
	}
	
	/** 首页图标名称 */
	public static String getHomeIconName(Context context){
		String strAppId = getAppIdentifier(context);
		String strRoot = context.getResources().getString(R.string.defaultAppId);
		// "homeIcon2" is returned only for a non-empty app id that differs from defaultAppId,
		// ignoring case. Otherwise "homeIcon" is returned.
		if(null != strAppId && strAppId.length() > 0 && (null == strRoot || !strAppId.equalsIgnoreCase(strRoot)))
			return "homeIcon2";
		else
			return "homeIcon";
	}
}
