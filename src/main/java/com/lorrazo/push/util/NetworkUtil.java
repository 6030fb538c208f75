/*
 * Reports whether the active network is connected, logging its type and state. No active network,
 * or one that is present but not connected, gives false.
 */
package com.lorrazo.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrazo.xlib.util.XLog;

public final class NetworkUtil {
	public static boolean isNetworkConnected(Context context) {
		XLog log = LoggerFactory.getLog();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			log.debug("Util.NetT=" + ni.getTypeName());
			log.debug("Util.NetS=" + ni.getState());
			if (ni.isConnected()) {
				log.info("Network connected.");
				return true;
			}
			log.info("Network disconnected.");
		} else {
			log.info("Network unavailable.");
		}

		return false;
	}
}
