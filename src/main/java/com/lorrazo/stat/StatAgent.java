/*
 * Static entry point that lazily builds one shared StatConfig, StatQueue and SessionTimer and
 * forwards each public call to them. The queue and timer are created on the first call that
 * supplies a Context, and that Context is the one kept; later Contexts are ignored. The queue
 * keeps a reference to the same config object, so setters called after it is created still change
 * how it posts.
 */
package com.lorrazo.stat;

import android.content.Context;

/**
 * 统计代理
 */
public class StatAgent {

	private static StatConfig config;

	private static StatQueue stat;

	private static SessionTimer sessionTimer;

	private static StatConfig getConfig() {
		if (null == config) {
			config = new StatConfig();
		}
		return config;
	}

	protected static StatQueue getStat(Context context) {
		if (null == stat) {
			// Constructing the queue also loads records saved to disk by an earlier run.
			stat = new StatQueue(context, getConfig());
		}
		return stat;
	}

	private static SessionTimer getSessionTimer(Context context) {
		if (null == sessionTimer) {
			sessionTimer = new SessionTimer(getStat(context));
		}
		return sessionTimer;
	}

	/**
	 * 设置统计服务器URL
	 * 
	 * @param url
	 *            统计服务器地址
	 */
	public static void setUrl(String url) {
		getConfig().setUrl(url);
	}

	/**
	 * 设置签名Key
	 * 
	 * @param signKey
	 */
	public static void setSignKey(String signKey) {
		getConfig().setSignKey(signKey);
	}

	/**
	 * 设置签名密码
	 * 
	 * @param signPass
	 */
	public static void setSignPass(String signPass) {
		getConfig().setSignPass(signPass);
	}

	/**
	 * 设置是否实时发送数据
	 * 
	 */
	public static void setRealtime(boolean realtime) {
		// When false, records are only sent when a post is triggered by statStart or by a session
		// begin.
		getConfig().setRealtime(realtime);
	}

	/**
	 * 设置APP的类型标识
	 * 
	 */
	public static void setAppDesc(String appDesc) {
		getConfig().setAppDesc(appDesc);
	}

	/**
	 * APP启动时需要调用此接口
	 * 
	 * @param context
	 *            当前上下文
	 */
	public static void onAppBegin(Context context) {
		getSessionTimer(context).begin();
	}

	/**
	 * APP退出时需要调用此接口
	 * 
	 * @param context
	 *            当前上下文
	 */
	public static void onAppEnd(Context context) {
		getSessionTimer(context).end();
	}

	/**
	 * 当需要记录会话的界面即将执行onPause时需要调用此接口
	 * 
	 * @param context
	 *            当前上下文
	 */
	public static void onPause(Context context) {
		// Call once per screen pause, paired with onResume, so the timer's depth count stays
		// balanced.
		getSessionTimer(context).pause();
	}

	/**
	 * 当需要记录会话的界面即将执行onResume时需要调用此接口
	 * 
	 * @param context
	 *            当前上下文
	 */
	public static void onResume(Context context) {
		SessionTimer timer = getSessionTimer(context);
		timer.resume();
	}

	/**
	 * 开始执行,触发一次提交
	 * 
	 * @param context
	 */
	public static void statStart(Context context) {
		// Forces one post of everything queued, whether or not realtime mode is on.
		getStat(context).triggerPost();
	}

	/**
	 * These overloads fill a missing label or data with null and a missing duration with 0 before
	 * recording.
	 */
	public static void statEvent(Context context, String eventName) {
		getStat(context).recordEvent(eventName, null, null, 0);
	}

	public static void statEvent(Context context, String eventName,
			int duration) {
		getStat(context).recordEvent(eventName, null, null, duration);
	}

	public static void statEvent(Context context, String eventName,
			String label) {
		getStat(context).recordEvent(eventName, label, null, 0);
	}

	public static void statEvent(Context context, String eventName,
			String label, int duration) {
		getStat(context).recordEvent(eventName, label, null, duration);
	}

	public static void statEvent(Context context, String eventName,
			String label, String data, int duration) {
		getStat(context).recordEvent(eventName, label, data, duration);
	}

	/**
	 * 记录错误信息
	 * 
	 * @param context
	 *            当前上下文
	 * @param errorCode
	 *            错误代码
	 * @param message
	 *            错误消息
	 */
	public static void statError(Context context, int errorCode, String message) {
		// The code is stored as the record name and the message as its label.
		getStat(context).recordError(errorCode, message);
	}
}
