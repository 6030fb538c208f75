/*
 * Keeps a NotifyReceiver registered while the service lives, so notification broadcasts are
 * handled while it runs. It opens the log file on creation and closes it on destroy.
 */
package com.lorrazo.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorrazo.push.notification.NotifyReceiver;
import com.lorrazo.push.util.LoggerFactory;

public class PushService extends Service {
	NotifyReceiver receiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		LoggerFactory.openLog(this).info("PushService.onCreate...");		
		
		receiver = new NotifyReceiver();
		receiver.register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (receiver != null) {
			receiver.unregister(this);
			receiver = null;
		}
		
		LoggerFactory.getLog().info("PushService.onDestroy.");
		// This close pairs with the openLog call in onCreate.
		LoggerFactory.getLog().closeFile();
	}

	@Deprecated
	@Override
  	public void onStart(Intent intent, int startId) {		
		super.onStart(intent, startId);
	}
}
