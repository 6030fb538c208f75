/*
 * Shows a long crash toast from its own thread. Looper.prepare lets the toast be created off the
 * main thread, and Looper.loop keeps this thread processing messages so the toast can be
 * displayed.
 */
package com.lorrazo.xlib.util;

import android.os.Looper;
import android.widget.Toast;

/** 异常时提示用户, 之后程序退出 */
class CrashReportThread extends Thread {
	final XCrashHandler handler;

	CrashReportThread(XCrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(handler.context, "Sorry, the program has stopped.", Toast.LENGTH_LONG).show();
		Looper.loop();
	}
}
