package com.lorrazo.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorrazo.push.PushItem;
import com.lorrazo.push.PushRegistry;
import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataService extends Service {
	private static final XLog log = XLog.getLog();
		
	DataServiceReceiver receiver = null;
	private PhoneStateListener phoneListener;
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		LoggerFactory.openLog(this).info("DataService.onCreate...");
		XDevice.getInstance().init(this);
		
		SharedPreferences sp = getSharedPreferences("x_push", 0);
		boolean wakeLockFlag = sp.getBoolean("SETTINGS_WAKE_LOCK", false);
		if (wakeLockFlag && wakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XPushService");
			wakeLock.acquire();    
		}		
		
		receiver = new DataServiceReceiver(this);
		receiver.register(this);
		
		phoneListener = new PhoneListener(this);
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		tm.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	public void onDestroy() {
		if (phoneListener != null) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		
		if (receiver != null) {
			receiver.unregister(this);
			receiver = null;
		}
		
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		LoggerFactory.getLog().info("DataService.onDestroy.");
		
		super.onDestroy();
	}
	
	public final void updatePushId(String pushId) {
		if (pushId != null && pushId.length() > 0) {
			PushRegistry.updatePushId(this, pushId);
		}
	}
	
	public final void onReceivePacket(String jsonString) {
		log.debug("DataService.onReceivePacket: " + jsonString);
		if (jsonString == null || jsonString.length() < 3) {
			return;
		}
		
		if ('{' == jsonString.charAt(0)) {
			PushItem msg = null;
			try {
				JSONObject json = new JSONObject(jsonString);
				msg = new PushItem();
				msg.parseJson(json);
			} catch (JSONException e) {
				log.error("Push json error:", e);
			}
			if (msg != null && msg.group != null) {
				SharedPreferences sp = getSharedPreferences("x_push", 0);
				String appCategory = sp.getString("x_applist_p_" + msg.group, null);
				if (appCategory != null) {
					Intent intent = new Intent("com.lorrazo.push.notification");
					intent.putExtra("NOTIFICATION_MESSAGE", msg);
					intent.addCategory(appCategory);
					intent.setPackage(appCategory);

					sendBroadcast(intent);
				}
			}
		} else if ('[' == jsonString.charAt(0)) {
			try {
				SharedPreferences sp = getSharedPreferences("x_push", 0);
				JSONArray ja = new JSONArray(jsonString);
				int asize = ja.length();
				for (int i = 0; i < asize; ++i) {
					JSONObject json = ja.getJSONObject(i);
					PushItem msg = new PushItem();
					msg.parseJson(json);
					if (msg.group != null) {
						String appCategory = sp.getString("x_applist_p_" + msg.group, null);
						if (appCategory != null) {
							Intent intent = new Intent("com.lorrazo.push.notification");
							intent.putExtra("NOTIFICATION_MESSAGE", msg);
							intent.addCategory(appCategory);
							intent.setPackage(appCategory);
							
							sendBroadcast(intent);	
						}
					}
				}
			} catch (JSONException e) {
				log.error("Push json error:", e);
			}
		}
	}
	
	public abstract void reconnect();
	public abstract void onNetworkState(boolean isEnable);
}
