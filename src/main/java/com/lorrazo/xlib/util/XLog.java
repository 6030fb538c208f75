/*
 * Writes log messages to a file through a shared PrintStream, or to the Android Log when no file
 * is open, a file write fails or the app was found debuggable (then both get it). Instances are
 * reached through static lookups: getLog() checks the calling thread's tag, then the map filled by
 * newLog, and falls back to one lazily created default instance. openFile must run before messages
 * reach a file, and closeFile writes a final line and releases the stream. A message passes when
 * the instance level is at or below the Log priority of the call, with INFO as the starting level.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class XLog {

	final String lineSeparator;
	protected String logTag;
	private int level;
	private PrintStream stream;
	private boolean debuggable;
	private SimpleDateFormat dateFormat;
	
	public XLog() {
		lineSeparator = "\r\n";
		dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		logTag = "XLog";
		level = Log.INFO;
		stream = null;
		debuggable = false;
	}
	
	private static XLog defaultLog = null;
	
	private static XLog getDefaultLog() {
		if (null == defaultLog) {
			defaultLog = new XLog();
		}
		return defaultLog;
	}
	
	/**
	 * A thread tag only selects a log if newLog was called with that tag; otherwise getLog(tag)
	 * returns the default instance.
	 */
	public static XLog getLog() {
		if (threadTag != null) {
			String tag = threadTag.get();
			if (tag != null) {
				return getLog(tag);
			}
		}
		return getDefaultLog();
	}
	
	public static XLog getLog(String tag) {
		XLog log = null;
		if (namedLogs != null) {
			log = namedLogs.get(tag);
			if (log != null) {
				return log;
			}
		}
		return getDefaultLog();
	}
	
	private static ThreadLocal<String> threadTag = null;
	
	public static void setThreadTag(String logTag) {
		if (threadTag == null) {
			threadTag = new ThreadLocal<String>();
		}
		threadTag.set(logTag);
	}
	
	private static HashMap<String, XLog> namedLogs = null;
	
	/**
	 * An existing entry is returned unchanged; a new one copies the default's level only if the
	 * default was already created by then.
	 */
	public static XLog newLog(String logTag) {
		if (namedLogs == null) {
			namedLogs = new HashMap<String, XLog>(2);
		}
		
		XLog log = namedLogs.get(logTag);
		if (log == null) {
			log = new XLog();
			log.setTag(logTag);
			if (defaultLog != null) {
				log.setLevel(defaultLog.getLevel());
			}
			
			namedLogs.put(logTag, log);
		}
		return log;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
	
	public boolean isDebuggable() {
		return debuggable;
	}
	
	public void setTag(String logTag) {
		this.logTag = logTag;
	}
	
	public void openFile(String path) {
		if (stream == null) {
			File file = new File(path);
			try {
				// Appends while the file is under 1 MiB (1,048,576 bytes) and truncates it
				// otherwise; a missing file has length 0, so it is created in append mode. The
				// date line goes through error(), so it reaches the file only when the level is at
				// or below ERROR.
				stream = new PrintStream(new FileOutputStream(file, (file.length() < 1024 * 1024)));
				error(new Date().toString());
			} catch (FileNotFoundException e) {
				stream = null;
			}
		}
	}
	
	public void openFile(Context context) {
		if (stream == null) {
			StringBuilder strb = new StringBuilder(256); 
			// The path becomes <external storage>/lorrazo/logs/<tag>.log.txt, or <app files
			// dir>/<tag>.log.txt when no external root is returned.
			File root = Environment.getExternalStorageDirectory();
			if (root != null) {
				strb.append(root.getAbsolutePath());
				strb.append(File.separator);
				strb.append("lorrazo");
				strb.append(File.separator);
				strb.append("logs");
				File file = new File(strb.toString());
				if (!file.exists()) {
					file.mkdirs();
				}
			} else {
				strb.append(context.getFilesDir().getAbsolutePath());
			}
			strb.append(File.separator);
			strb.append(logTag);
			strb.append(".log.txt");
			File file = new File(strb.toString());
			try {
				stream = new PrintStream(new FileOutputStream(file, (file.length() < 1024 * 1024)));
				error(new Date().toString());
			} catch (FileNotFoundException e) {
				stream = null;
			}
			
			// check if debuggable
			if (2 == (context.getApplicationInfo().flags & 2)) {
				debuggable = true;
			}
		}
	}

	public void closeFile() {
		if (stream != null) {
			writeLog("Close file.", null);
			stream.close();
			stream = null;
		}
	}

	/**
	 * Returns true only when the line was written and the app is not debuggable; callers use false
	 * as the signal to send the message to the Android Log as well.
	 */
	private synchronized boolean writeLog(String message, Throwable e) {
		if (stream != null) {
			try {
				StringBuilder strb = new StringBuilder(128);
				strb.append(dateFormat.format(new Date()));
				strb.append('\t');
				if (message != null) {
					strb.append(message);
				}
				strb.append(lineSeparator);
				stream.write(strb.toString().getBytes("UTF-8"));
				stream.flush();
				if (e != null) {
					e.printStackTrace(stream);
					stream.flush();
				}
			} catch (Exception err) {
				return false;
			}
			return !debuggable;
		} else {
			return false;
		}
	}

	/**
	 * With the starting level INFO (4), DEBUG (3) fails the check, so debug messages are dropped
	 * until setLevel(Log.DEBUG) or lower.
	 */
	public void debug(String message) {
		if (level <= Log.DEBUG) {
			if (!writeLog(message, null)) {
				Log.d(logTag, message);
			}
		}
	}

	public void info(String message) {
		if (level <= Log.INFO) {
			if (!writeLog(message, null)) {
				Log.i(logTag, message);
			}
		}
	}

	public void error(String message) {
		if (level <= Log.ERROR) {
			if (!writeLog(message, null)) {
				Log.e(logTag, message);
			}
		}
	}

	public void error(String message, Throwable e) {
		// A call with both message and throwable null is ignored entirely.
		if (this.level <= Log.ERROR && (message != null || e != null)) {
			if (!writeLog(message, e)) {
				Log.e(logTag, message);
				if (e != null) {
					e.printStackTrace();
				}
			}
		}
	}
}
