/*
 * Mutable settings holder shared by reference between StatAgent and StatQueue, so a change is seen
 * on the next post.
 */
package com.lorrazo.stat;

/**
 * 统计配置
 */
public final class StatConfig {

	/**
	 * 缺省的统计服务器地址
	 */
	private String url = "http://203.0.113.60:10086/bistat/mobile/";

	/**
	 * The key and password pair is handed to the HTTP layer as the request signature before each
	 * post.
	 */
	private String signKey;

	private String signPass;

	/**
	 * 是否实时发送数据
	 */
	private boolean realtime;

	/**
	 * APP类型标识
	 */
	private String appDesc;

	public final String getUrl() {
		return this.url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getSignKey() {
		return this.signKey;
	}

	public final void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public final String getSignPass() {
		return this.signPass;
	}

	public final void setSignPass(String signPass) {
		this.signPass = signPass;
	}

	/**
	 * Defaults to false, so records only go out on explicit triggers.
	 */
	public final boolean isRealtime() {
		return this.realtime;
	}

	public final void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	public final String getAppDesc() {
		return this.appDesc;
	}

	public final void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

}
