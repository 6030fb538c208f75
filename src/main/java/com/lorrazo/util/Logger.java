/*
 * Loggers that write lines to a PrintStream or to LogCat, filtered by a minimum level. getCurrent
 * picks a logger by a per-thread key in a shared map and falls back to a lazily created default at
 * INFO. While output is null, every message that passes the level check goes to LogCat.
 */
package com.lorrazo.util;

import android.util.Log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Logger
 */
public final class Logger {
	/** 日志单例 */
	private static Logger instance;
	/** 按线程键名查找的日志记录器 */
	private static HashMap<String, Logger> loggers;
	/**
	 * If this is null, or the thread has no key, or the map has no entry for the key, getCurrent
	 * returns the default logger.
	 */
	private static ThreadLocal<String> loggerKey;

	/** LogCat 显示的Tag */
	protected String tag = "XLog";
	/** 输出的最低级别=ASSERT, ERROR, INFO, DEBUG, VERBOSE */
	private int level = 4;
	/**
	 * Messages pass when level <= their Log priority. The default INFO (4) drops debug (3) and
	 * keeps info (4) and error (6).
	 */
	private PrintStream output = null;
	/** 每条日志的分隔符 */
	final String lineSeparator = "\r\n";
	private boolean quiet = false;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
	
	/**
	 * 获取默认的日志实例。
	 * @return 日志实例
	 */
	private static Logger getDefaultInstance() {
		if( instance == null ) {
			instance = new Logger();
			instance.level  = Log.INFO;
		}
		return instance;
	}
	
	/**
	 * 获取当前线程的日志记录器。
	 * @return 日志记录器
	 */
	public static Logger getCurrent() {
		if( loggerKey == null )
			return getDefaultInstance();
		
		String key = loggerKey.get();
		if( key == null ) {
			return getDefaultInstance();
		}
		
		Logger result = null;
		if( loggers != null ) {
			result = loggers.get(key);
		}
		if( result != null ) {
			return result;
		}

		return getDefaultInstance();
	}

	public Logger() {
	}

	/**
	 * 将日志写入输出流。
	 * @param msg 日志描述
	 * @param ex 异常消息
	 * @return 为真时不再输出到 LogCat
	 */
	private synchronized boolean write(String msg, Throwable ex) {
		// Each entry is the date, a tab, the message and CRLF, followed by any stack trace. It
		// returns true only after a successful write with quiet false, so LogCat is skipped; with
		// quiet true the entry goes to both. A write failure returns false, so the caller logs to
		// LogCat instead. Synchronizing keeps entries from different threads whole and guards the
		// shared SimpleDateFormat.
		if( output != null ) {
			try {
				StringBuilder sb = new StringBuilder(128);
				sb.append(dateFormat.format(new Date()));
				sb.append('\t');

				if( msg != null )
					sb.append(msg);
				sb.append(lineSeparator);
				output.write(sb.toString().getBytes("UTF-8"));
				output.flush();
				
				if( ex != null ) {
					ex.printStackTrace(output);
					output.flush();
				}
				if( !quiet )
					return true;	// ignore LogCat output
			}
			catch(Exception ignore) {
				// IGNORE
			}
		}
		return false;
	}
	
	public final void debug(String msg) {
		if( level <= Log.DEBUG ) {
			if( !write(msg, null) )
				Log.d(tag, msg);
		}
	}
	
	public final void info(String msg) {
		if( level <= Log.INFO ) {
			if( !write(msg, null) )
				Log.i(tag, msg);
		}
	}
	
	public final void error(String msg) {
		if( level <= Log.ERROR ) {
			if( !write(msg, null) )
				Log.e(tag, msg);
		}
	}
	
	public final void logException(String msg, Throwable ex) {
		// The exception is logged when either a message or a throwable is given.
		if( level <= Log.ERROR && (msg != null || ex != null) )
		{
			if( !write(msg, ex) ) {
				Log.e(tag, msg);
				if( ex != null )
					ex.printStackTrace();
			}
		}
	}
}
