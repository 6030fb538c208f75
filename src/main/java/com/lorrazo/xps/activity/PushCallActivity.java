/*
 * Handles incoming push and relogin intents without a screen of its own, and finishes at the end
 * of onCreate. A push-id intent may store the new id and start a bind thread. Any other x_target,
 * or a relogin action, becomes an XPSScript. The script runs at once when the service is open, and
 * otherwise goes to Launch in the x_script extra. startActivityForResult adds a call title to
 * inner launches.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;

public class PushCallActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		String target = i.getStringExtra("x_target");
		
		if(target!=null && target.equals("x_pushid")) {
			// A new push id: store it and bind it in the background
			String pushId = i.getStringExtra("x_pushid");
			
			XLog.getLog().debug("push id:"+pushId);
			if(pushId!=null && XPSService.getInstance().isOpened()) {
				XPSConfig config = XPSService.getInstance().getConfig();
				String oldPushid = config.getStrConfig("push-id");
				
				String urlBind = config.getStrConfig("url-push-bind");
				
				// Binding needs a configured bind URL and an id that differs from the stored one,
				// so a repeated delivery of the same id starts no thread.
				if(urlBind!=null && urlBind.length()>0 && !pushId.equals(oldPushid)) {
					config.setConfig("push-id", pushId);
					
					Thread t = new Thread(new PushBindTask(PushCallActivity.this));
					t.start();
				}
			}

			// Cleared so the id is not run as a script; control goes on to the relogin check.
			target = null;
		}
		
		if(target!=null && target.length()>0) {
			XPSScript s = new XPSScript(target);

			if(!XPSService.getInstance().isOpened()) {
				Intent intent = new Intent();
				intent.setClass(this, Launch.class);
				intent.putExtra("x_script", s);
				startActivity(intent);
			} else {
				s.execute(this);
 
			}
		} else {
			String action = i.getAction();
			if(action!=null && action.endsWith(".relogin")) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("relogin:");
				String pack = i.getStringExtra("callbackpack");
				String cls = i.getStringExtra("callbackclass");
				// For example, callbackpack "a" and callbackclass "b" give "relogin:p=a|c=b"; a
				// missing extra appears as "null".
				sb.append("p=").append(pack).append("|c=").append(cls);
				XPSScript script = new XPSScript(sb.toString());
				if(!XPSService.getInstance().isOpened()) {
					Intent intent = new Intent();
					intent.setClass(this, Launch.class);
					intent.putExtra("x_script", script);
					startActivity(intent);
				} else {
					script.execute(this);
				}
			}
		}
		
		finish();
		
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Intents with an action or the x_call_outer flag go out unchanged except that the flag is
		// removed; all others get the call title extra.
		if(intent.getAction()!=null || intent.getBooleanExtra("x_call_outer", false)) {
			intent.removeExtra("x_call_outer");
		} else {
			String title = getResources().getString(R.string.call_title);
			intent.putExtra("x_call_title", title);
		}
		super.startActivityForResult(intent, requestCode);
	}
}
