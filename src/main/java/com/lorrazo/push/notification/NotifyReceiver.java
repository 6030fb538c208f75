/*
 * Receives "com.lorrazo.push.notification" broadcasts that carry this app's package name as a
 * category, and hands each one to a new Notifier, which decides whether to show it.
 */
package com.lorrazo.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.xlib.util.XLog;

public final class NotifyReceiver extends BroadcastReceiver {
	private static final XLog log = LoggerFactory.getLog();
		
	public final void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrazo.push.notification");
		// An intent matches only if every category it carries is in this filter, so a broadcast
		// whose category names another package is not delivered here.
		filter.addCategory(context.getPackageName());
		context.registerReceiver(this, filter);
	}
	
	public final void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log.debug("NotifyReceiver.onReceive ... " + action);
		if ("com.lorrazo.push.notification".equals(action)) {
			Notifier notifier = new Notifier(context);
			notifier.showNotification(intent);
		}
	}

}
