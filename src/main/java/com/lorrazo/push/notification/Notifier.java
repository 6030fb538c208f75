/*
 * Turns a broadcast push message into a system notification, but only when the message group
 * matches the app id stored in the "x_push" preferences. Defaults for lights, sound and vibration
 * are built from preference flags before posting.
 */
package com.lorrazo.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorrazo.push.PushItem;
import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.xlib.util.XLog;

public final class Notifier {
	private static final XLog log = LoggerFactory.getLog();
	
	private Context context;
	private SharedPreferences prefs;
	private android.app.NotificationManager notificationManager;
	
	public Notifier(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("x_push", 0);
		this.notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	public final void showNotification(Intent intent) {
		PushItem item = intent.getParcelableExtra("NOTIFICATION_MESSAGE");
		if (item != null) {
			String appId = this.prefs.getString("x_app_id", null);
			// The match ignores case; a missing app id or another app's group only logs and posts
			// nothing.
			if (appId != null && appId.equalsIgnoreCase(item.group)) {
				log.debug("Notifier.notify " + item.group);
			
				Notification notification = new Notification();
				// Nothing is posted when PushItem.showNotification returns false.
				if (item.showNotification(context, notification)) {
					notification.defaults = Notification.DEFAULT_LIGHTS;
					if (prefs.getBoolean("NOTIFICATION_SOUND_ENABLED", true)) {
						// The default sound is added only if sound is enabled and the item's
						// playSound returns false; both sound and vibrate flags count as enabled
						// when unset.
						if (!item.playSound(context)) {
							notification.defaults |= Notification.DEFAULT_SOUND;
						}
					}
					if (prefs.getBoolean("NOTIFICATION_VIBRATE_ENABLED", true)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					
					notificationManager.notify(item.createNotificationId(), notification);
				}
													
				log.debug("Notifier.notify OK.");
			} else {
				log.debug("Push notify app invalid: " + item.group);
			}
		}
	}

}
