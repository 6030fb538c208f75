/*
 * Holds the tag that getLog uses. openLog sets it to the "app_code" string resource plus ".push"
 * when that resource exists, then opens a file log.
 */
package com.lorrazo.push.util;

import android.content.Context;

import com.lorrazo.xlib.util.XLog;

public final class LoggerFactory {
	public static String logTag = "PushService360";
	public static XLog getLog() {
		return XLog.getLog(logTag);
	}
	
	public static XLog openLog(Context context) {
		int iAppCode = context.getResources().getIdentifier("app_code", "string", context.getPackageName()); 
		if (iAppCode != 0) {
			logTag = context.getResources().getString(iAppCode) + ".push";
		}
		XLog log = XLog.newLog(logTag);
		log.openFile(context);
		return log;
	}
}
