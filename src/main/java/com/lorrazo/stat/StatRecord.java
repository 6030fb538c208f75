/*
 * Serializable record that StatQueue stores on disk and turns into one XML item element when
 * posting.
 */
package com.lorrazo.stat;

import com.lorrazo.xlib.util.XCoder;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 统计记录
 */
public final class StatRecord implements java.io.Serializable {

	public String type;

	public String name;

	public String label;

	public String data;

	public java.util.Date time;

	public int duration;

	protected final void writeXml(OutputStream stream) {
		// The English locale keeps day and month names the same on every device.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

		StringBuilder sb = new StringBuilder(256);
		sb.append("<item type=\"");
		sb.append(this.type);
		sb.append("\" date=\"");
		sb.append(dateFormat.format(this.time));
		sb.append("\" duration=\"" + this.duration);
		sb.append("\">");

		// 对敏感字符进行编码
		if (null != this.name) {
			sb.append(XCoder.getInstance().encodeXml(this.name));
		}

		if (null != this.label) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(this.label));
		}

		if (null != this.data) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(this.data));
		}
		sb.append("</item>");

		try {
			// Write failures are swallowed, so a failed write leaves out this item without
			// stopping the batch.
			stream.write(sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}
}
