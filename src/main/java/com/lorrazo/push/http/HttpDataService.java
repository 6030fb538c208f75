/*
 * Sets up the HTTP push connection. On creation it loads a stored push id, or makes and saves one,
 * and passes it to PushRegistry. It then starts an HttpThread, which later gets network wakeups,
 * reconnect requests and a stop request.
 */
package com.lorrazo.push.http;

import android.content.SharedPreferences;

import com.lorrazo.push.PushRegistry;
import com.lorrazo.push.service.DataService;

import java.util.UUID;

public class HttpDataService extends DataService {
	HttpThread httpThread;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The id is kept under "http_pushid" so it survives restarts; a new one is a UUID without
		// dashes, 32 hex characters.
		SharedPreferences sp = getSharedPreferences("x_push", 0);
		String pushId = sp.getString("http_pushid", null);
		if (pushId == null) {
			pushId = UUID.randomUUID().toString().replaceAll("-", "");
			SharedPreferences.Editor spEdit = sp.edit();
			spEdit.putString("http_pushid", pushId);
			spEdit.commit();
		}
		PushRegistry.updatePushId(this, pushId);
		
		httpThread = new HttpThread(this);
		httpThread.start();
	}
	
	@Override
	public void onDestroy() {
		if (httpThread != null) {
			httpThread.requestStop();
		}
		
		super.onDestroy();
	}
	
	@Override
	public final void onNetworkState(boolean connected) {
		if (null != httpThread) {
			httpThread.wakeup(connected);
		}
	}
	
	@Override
	public final void reconnect() {
		httpThread.resetConnection();
	}
}
