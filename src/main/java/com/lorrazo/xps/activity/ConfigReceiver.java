/*
 * Listens on the local broadcast bus for two app actions. Coming to the foreground triggers a
 * forced service update when the service is open and online. A config update shows a toast and
 * then schedules two follow-up tasks on a Handler. registerReceivers must be called for either
 * action to arrive, and unregisterReceivers removes both registrations at once.
 */
package com.lorrazo.xps.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;

public class ConfigReceiver extends BroadcastReceiver {
	
	/**
	 * Holds the context of the last config-update broadcast for the delayed tasks, which receive
	 * this receiver.
	 */
	Context context = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Res.ACTION_TO_FOREGROUND.equals(action)) {
			if (XPSService.getInstance().isOpened() && XPSService.getInstance().isOnline()) {
				XPSService.getInstance().update(true);
			}
		} else if (Res.ACTION_CONFIG_UPDATED.equals(action)) {
			XLog.getLog().debug("Config changed...");
			Toast.makeText(context, R.string.d, 1).show();
			
			// schedule the follow-up tasks for the updated config
			Handler handler = new Handler();
			// Set before posting, so the tasks built with this receiver find the context already
			// stored.
			this.context = context;
			// The close task is scheduled 50 ms after the broadcast and the home-restart task 100
			// ms after, so the close task is due first.
			handler.postDelayed(new CloseBroadcastTask(this), 50L);
			handler.postDelayed(new RestartHomeTask(this), 100L);
		}
	}

	
	public final void registerReceivers(Context context) {
		// Registers one receiver instance under two filters, so onReceive has to branch on the
		// action.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(Res.ACTION_TO_FOREGROUND));
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(Res.ACTION_CONFIG_UPDATED));
	}
	
	public final void unregisterReceivers(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

}
