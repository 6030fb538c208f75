/*
 * Singleton wrapper whose static sign methods return XCoder's lowercase hex MD5 of a text,
 * optionally followed by a stream's bytes. init and prepare only create the instance, so signing
 * does not depend on calling them first.
 */
package com.lorrazo.util;

import com.lorrazo.xlib.util.XCoder;

import java.io.InputStream;

/**
 * 请求签名: 与XCoder相同的MD5
 */
public class RequestSigner {
	private static RequestSigner instance;

	public static synchronized RequestSigner getInstance() {
		if (instance == null) {
			instance = new RequestSigner();
		}
		return instance;
	}

	/** 签名前准备, MD5无需设置 */
	public static void init() {
		getInstance();
	}

	public static void prepare() {
		getInstance();
	}

	public static String sign(String text) {
		return XCoder.getInstance().getMD5(text);
	}

	public static String sign(String text, InputStream stream) {
		return XCoder.getInstance().getMD5(text, stream);
	}
}
