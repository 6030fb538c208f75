/*
 * Runs a background polling loop that fetches a push URL read from the "x_push" preferences and
 * hands each response body to the DataService. After a three-second start delay it repeats until
 * requestStop is called, sleeping one interval between passes. Headers from a successful response
 * can replace the URL or change the interval for the rest of the run. requestStop and wakeup
 * interrupt the thread only while it is sleeping, and resetConnection makes the next pass build a
 * fresh connection.
 */
package com.lorrazo.push.http;

import android.content.SharedPreferences;

import com.lorrazo.push.service.DataService;
import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.push.util.NetworkUtil;
import com.lorrazo.xlib.http.XConnection;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.util.HashMap;

public final class HttpThread extends Thread {
	private static final XLog log = LoggerFactory.getLog();
	
	/**
	 * Starts true and is cleared only when run begins, so the loop runs only after start.
	 */
	private boolean stopRequested = true;
	private boolean sleeping = false;
	
	private DataService service = null;
	private XConnection connection = null;
	
	HttpThread(DataService service) {
		super("Push Http Thread");
		this.service = service;
	}
	
	/**
	 * The interrupt is sent only during the sleep phase, so a request in progress finishes before
	 * the loop sees the flag.
	 */
	final void requestStop() {
		this.stopRequested = true;
		if (this.sleeping) {
			this.interrupt();
		}
	}
	
	final void wakeup(boolean networkEnable) {
		if (networkEnable && this.sleeping) {
			log.debug("HttpThread.wakeup...");
			this.interrupt();
		}
	}
	
	final void resetConnection() {
		connection = null;
	}
	
	@Override
	public final void run() {
		this.stopRequested = false;
		this.sleeping = false;
		
		XLog.setThreadTag(LoggerFactory.logTag);
		log.info(this.getName() + " run...");
		
		try {
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		
		SharedPreferences sp = service.getSharedPreferences("x_push", 0);
		String pushUrl = sp.getString("SETTINGS_CONNECT_URL", null);
		// A missing URL or one shorter than five characters ends the thread without polling.
		if (pushUrl == null || pushUrl.length() < 5) {
			log.info("Push connect url invalid: " + pushUrl);
			return;
		}
		
		// Poll interval in milliseconds; the server may change it
		long interval = 60 * 1000;
		// Set while sleeping out an interval; after a wakeup the request is skipped and only the rest is slept
		long loopStart = 0;
		XConnection activeConnection = null;
		while (!this.stopRequested) {
			try {
				if (null == this.connection) {
					XConnection newConnection = new XConnection();
					// Unless the public-service flag is set, requests are signed with the stored
					// app id.
					if (!sp.getBoolean("SETTINGS_PUBLIC_SERVICE", false)) {
						String appId = sp.getString("x_app_id", null);
						XHttpParams params = new XHttpParams();
						params.setSign(appId, null);
						newConnection.setHttpParams(params);
					}
					this.connection = newConnection;
					activeConnection = newConnection;
				}
				
				this.sleeping = false;
				if (0 == loopStart && NetworkUtil.isNetworkConnected(service)) {
					byte[] bytes = activeConnection.doGet(pushUrl, null);
					// Bodies of zero or one byte are not passed to the service.
					if (bytes != null && bytes.length > 1) {
						String content = new String(bytes, "UTF-8");
						service.onReceivePacket(content);
					}
					if (activeConnection.result == 0) {
						HashMap<String, String> responseHash = activeConnection.getResponseHeaders();
						if (responseHash != null) {
							String pullSvr = responseHash.get("pullurl");
							// The new URL lives only in this local variable and is not written
							// back to preferences.
							if (pullSvr != null && pullSvr.length() > 5 && !pullSvr.equals(pushUrl)) {
								pushUrl = pullSvr;
								log.debug("Push server: " + pullSvr);
							}
							String pullInterval = responseHash.get("interval");
							if (pullInterval != null && pullInterval.length() > 0) {
								// The value is in minutes, so "5" gives 300000 ms; zero or
								// negative values are ignored, and a non-numeric value throws into
								// the catch below.
								int intv = Integer.parseInt(pullInterval);
								if (intv > 0 && (60 * 1000 * intv) != interval) {
									interval = 60 * 1000 * intv;
									log.debug("Push interval: " + intv);
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				// Any failure is logged and the loop still goes on to sleep.
				log.error("HttpThread.run error: ", e);
			}

			try {
				this.sleeping = true;
				if (0 != loopStart) {
					// With a 60000 ms interval interrupted 20000 ms in, this pass sleeps the
					// remaining 40000 ms; remainders of 100 ms or less are skipped.
					long sleep = interval - (System.currentTimeMillis() - loopStart);
					if (sleep > 100) {
						log.debug("HttpThread.run wakeup to sleep.");
						Thread.sleep(sleep);
					}
					loopStart = 0;
				} else {
					loopStart = System.currentTimeMillis();
					Thread.sleep(interval);
					loopStart = 0;
				}
			} catch (Throwable e) {
				// Interrupted: loopStart stays set so the next pass sleeps the remainder
			}
		}
		log.info(this.getName() + " stop.");
	}
}
