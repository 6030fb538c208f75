/*
 * Lazily created, synchronized singleton of string helpers: MD5 digests as lowercase hex, Base64
 * without line breaks, escaping of five XML special characters, and AES encryption keyed by the
 * MD5 of a passphrase. Apart from encodeXml and toHexString, the methods catch failures and return
 * null instead of throwing.
 */
package com.lorrazo.xlib.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 编码类(单例): MD5, BASE64, XML转义, 加解密
 */
public class XCoder {
	private static XCoder instance;

	public static synchronized XCoder getInstance() {
		if (instance == null) {
			instance = new XCoder();
		}
		return instance;
	}

	/** 字串的MD5(小写十六进制) */
	public String getMD5(String text) {
		return getMD5(text, null);
	}

	/** 字串加上流内容的MD5, 流可为null */
	public String getMD5(String text, InputStream stream) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The text is hashed first, then the stream in 4 KB chunks until read returns no
			// bytes; the stream is not closed here.
			md.update(text.getBytes("UTF-8"));
			if (stream != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = stream.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			}
			StringBuilder sb = new StringBuilder(32);
			for (byte b : md.digest()) {
				// Each byte is masked to 0–255 and padded to two digits, e.g. byte -1 gives "ff"
				// and 10 gives "0a", so 16 digest bytes make 32 characters.
				sb.append(toHexString(b & 0xff, 2));
			}
			return sb.toString();
		} catch (Exception e) {
			XLog.getLog().error("XCoder.getMD5 error: ", e);
			return null;
		}
	}

	public String base64Encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** 文件内容的BASE64, 失败返回null */
	public String base64Encode(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = fis.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
				return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			XLog.getLog().error("XCoder.base64Encode error: ", e);
			return null;
		}
	}

	/** 转义XML敏感字符 */
	public String encodeXml(String text) {
		// "&" is replaced first; otherwise the "&" inside "&lt;" and the others would be escaped
		// again into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** 定长(前补0)的十六进制字串 */
	public String toHexString(int value, int width) {
		// Shorter output is padded with zeros on the left, e.g. value 5 with width 4 gives "0005";
		// longer output is never cut.
		StringBuilder sb = new StringBuilder(Integer.toHexString(value));
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/** 以key加密, 返回BASE64 */
	public String encrypt(String key, String text) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			XLog.getLog().error("XCoder.encrypt error: ", e);
			return null;
		}
	}

	public String decrypt(String key, String text) {
		try {
			// Expects the unwrapped Base64 that encrypt produces; with a wrong key the padding
			// check usually fails and null is returned.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			XLog.getLog().error("XCoder.decrypt error: ", e);
			return null;
		}
	}

	private Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The MD5 of the UTF-8 key is always 16 bytes, so a passphrase of any length becomes an
		// AES-128 key. ECB needs no IV, so the same text and key always give the same ciphertext.
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return cipher;
	}
}
