/*
 * Takes register and unregister requests from client apps and connectivity changes. It forwards
 * requests to PushRegistry and the connected state to the owning DataService.
 * SETTINGS_PUBLIC_SERVICE, read once when the receiver is built, sets whether requests must carry
 * exactly one category and whether a registration forces a reconnect.
 */
package com.lorrazo.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lorrazo.push.PushRegistry;
import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.push.util.NetworkUtil;
import com.lorrazo.xlib.util.XLog;

public class DataServiceReceiver extends BroadcastReceiver {
	private static final XLog log = LoggerFactory.getLog();
		
	private DataService service;
	private boolean publicService = true;
	
	public DataServiceReceiver(DataService service) {
		this.service = service;
		
		SharedPreferences sp = service.getSharedPreferences("x_push", 0);
		this.publicService = sp.getBoolean("SETTINGS_PUBLIC_SERVICE", false);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			log.debug("DataServiceReceiver: " + action);

			if (action.equals("com.lorrazo.push.register.2.0")) {
				if (!shouldIgnore(intent)) {
					PushRegistry.registerPendingApp(context, intent);
					// In private mode each accepted registration also calls service.reconnect; a
					// public service only records it.
					if (!publicService) {
						service.reconnect();
					}
				}
			} else if (action.equals("com.lorrazo.push.unregister.2.0")) {
				if (!shouldIgnore(intent)) {
					PushRegistry.unregisterApp(context, intent);
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				service.onNetworkState(NetworkUtil.isNetworkConnected(context));
			}
		}
	}
	
	final void register(Context context) { 
		IntentFilter filter = new IntentFilter();			
		filter.addAction("com.lorrazo.push.register.2.0");
		filter.addAction("com.lorrazo.push.unregister.2.0");
		// Connectivity broadcasts carry no category, so they still match; a request with
		// categories matches only if they are all this package name.
		filter.addCategory(context.getPackageName());
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		context.registerReceiver(this, filter);
	}
	
	final void unregister(Context context) {
		context.unregisterReceiver(this);
	}
	
	private boolean shouldIgnore(Intent intent) {
		if (!publicService) {
			// Together with the filter, needing exactly one category means a private service acts
			// only on requests naming this package.
			if (intent.getCategories() == null || 1 != intent.getCategories().size()) {
				log.debug("Not public ingore");
				return true;
			}
		}
		return false;
	}
}
