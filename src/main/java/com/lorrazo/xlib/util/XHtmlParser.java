/*
 * Scans HTML text character by character without building a tree. parseHtml gathers the src and
 * alt of each img tag into the two public lists, clearing them at the start of each call, and
 * relies on findAttribute to pull quoted values out of the tag text. getPlainText strips tags,
 * decodes a few character entities, turns line-break tags into newlines and truncates the result
 * with an ellipsis.
 */
package com.lorrazo.xlib.util;

import java.util.ArrayList;

/**
 * HTML解析类
 * 
 * 该类用来解析HTML数据。该解析为简单解析，能够处理常用的错误。但是，不适用于文档格式分析等。
 */
public class XHtmlParser {
	/** 图片Url列表 */
	public ArrayList<String> imageUrls;
	
	/** 图片Alt列表 */
	public ArrayList<String> imageAlts;

	/**
	 * 构造函数
	 */
	public XHtmlParser() {
		imageUrls = new ArrayList<String>(4); 
		imageAlts = new ArrayList<String>(4);
	}

	/**
	 * 解析HTML文档数据
	 * @param text HTML文档数据
	 * @return 总是返回true
	 */
	public boolean parseHtml(final String text) {
		do {
			// A null text returns before the lists are cleared, so results of the previous call
			// remain.
			if (text == null) break;
			final int len = text.length();
	
			final StringBuilder buf = new StringBuilder(512);
			boolean tag = false;
	
			imageUrls.clear();
			imageAlts.clear();
	
			for (int i = 0; i < len; i++) {
				final char ch = text.charAt(i);
				if ('<' == ch) {
					// Each '<' restarts the buffer, so at '>' it holds only the latest tag's text,
					// e.g. "img src='a.png'" for <img src='a.png'>.
					if (buf.length() > 0) buf.delete(0, buf.length());
					tag = true;
					continue;
					
				} else if ('>' == ch) {
					// Only tags starting with "img " in any case are examined; a bare "<img>" or
					// "<image ...>" is skipped.
					if (buf.length() > 4) {
						if (buf.substring(0, 4).equalsIgnoreCase("img ")) {
							// 识别是否为图片源串
							String src = buf.toString();
							String key;
							String txt;
	
							// 1.获取Img节点属性:Src
							key = findAttribute(src, "src");
							// Empty or repeated src values are skipped before alt is read, so
							// imageAlts stays index-aligned with imageUrls, with "" standing for a
							// missing alt.
							if ((key == null) || (key.length() <= 0)
									|| imageUrls.contains(key))
								continue;
	
							imageUrls.add(key);
	
							// 2.获取Img节点属性:Alt
							txt = findAttribute(src, "alt");
							if (txt == null) txt = "";
							imageAlts.add(txt);
						}
					}
					// 标记一经开启即保持开启
					tag = true;
					continue;
					
				} else if (tag) {
					buf.append(ch);
				}
			}
		} while (false);
		
		return true;
	}

	/**
	 * 获取纯文本
	 * @param text HTML文档源文本
	 * @param max_len 最长长度(超出,需要处理)
	 * @return 纯文本(或空字符串)
	 */
	public String getPlainText(final String text, int max_len) {
		return getPlainText(text, max_len, true, true);
	}

	/**
	 * 获取纯文本
	 * @param text HTML文档源文本
	 * @param max_len 最长长度(超出,需要处理,只对有效文本部分)
	 * @param keep_break 保留换行
	 * @param keep_space 保留空格
	 * @return 纯文本(或空字符串)
	 */
	public String getPlainText(final String text, int max_len, boolean keep_break, boolean keep_space) {
		String rtn = "";
		do {
			if ((text == null) || (text.length() <= 0)) break;
			final int len = text.length();
	
			final StringBuilder seq = new StringBuilder(16);
	
			final StringBuilder buf = new StringBuilder(16);
			final StringBuilder body = new StringBuilder(len);
			// A non-positive max_len means no limit beyond the input length.
			if (max_len <= 0) max_len = len;
	
			boolean key_on = false;
			boolean word_on = false;
			boolean txt_on = false;
			for (int i = 0; i < len; i++) {
				final char ch = text.charAt(i);
				if ('<' == ch) {
					// 标签开始,不支持嵌套(如:<a '<>'>)
					key_on = true;
					if (buf.length() > 0) buf.delete(0, buf.length());
					continue;
					
				} else if ('>' == ch) {
					key_on = false;
					final String key = buf.toString();
					if (key.equalsIgnoreCase("br")
							|| key.equalsIgnoreCase("br /")
							|| key.equalsIgnoreCase("/p")) {
						// A newline is emitted only after visible text since the previous break,
						// so consecutive <br> tags give one newline; resetting txt_on then drops
						// leading spaces on the next line.
						if (keep_break && txt_on) {
							if (body.length() < max_len) body.append('\n');
						}
						txt_on = false;
						continue;
					}
					
					continue;
					
				} else if ('&' == ch) {
					word_on = true;
					if (seq.length() > 0) seq.delete(0, seq.length());
					continue;
					
				} else if (word_on) {
					if (';' == ch) {
						word_on = false;
						// &xxx;
						// 字符串转义
						if (body.length() < max_len) {
							// Only nbsp, lt, gt, amp and quot are decoded; others such as &copy;
							// vanish. nbsp becomes a space only when spaces are kept and text has
							// started.
							String wd = seq.toString();
							if (wd.equalsIgnoreCase("nbsp")) {
								if (txt_on && keep_space) body.append(' ');
							} else if (wd.equalsIgnoreCase("lt")) {
								body.append('<');
							} else if (wd.equalsIgnoreCase("gt")) {
								body.append('>');
							} else if (wd.equalsIgnoreCase("amp")) {
								body.append('&');
							} else if (wd.equalsIgnoreCase("quot")) {
								body.append('\"');
							}
						}
						continue;
						
					} else if (seq.length() < 8) {
						seq.append(ch);
						continue;
					}
	
					// 判断为普通字符串(略过继续解析)
					word_on = false;
					// More than eight characters after '&' without ';' ends the entity: the
					// collected characters and this one are dropped, and scanning resumes as
					// normal text.
					continue;
					
				} else if (key_on) {
					// 判断<>内是否有字符
					if (buf.length() < 8) buf.append(ch);
					// Tag text is capped at eight characters, enough for the "br /" and "/p"
					// comparisons.
					continue;
					
				} else if (('\r' == ch) || ('\n' == ch)) {
					continue;
					
				} else if (!keep_space || !txt_on) {
					// 解析空格
					if ((' ' == ch) || ('\u3000' == ch)) continue;
				}
	
				// 有效正文字符
				txt_on = true;
	
				// 插入对应的文字
				if (body.length() == max_len) {
					// When the body is full and another visible character arrives, the last three
					// are replaced by "...": max_len 10 on "abcdefghijkl" gives "abcdefg...".
					body.delete(max_len - 3, max_len);
					body.append("...");
					break;
				}
	
				body.append(ch);
			}
	
			rtn = body.toString();
		} while (false);
		
		return rtn;
	}

	/**
	 * 从HTML Tag字符串序列中获取属性
	 * @param text 源文本
	 * @param attr 属性名称
	 * @return 属性值(如果指定属性没有或引号未闭合,则为null)
	 */
	private String findAttribute(final String text, final String attr) {
		// The lowercased copy locates the name, while characters are read from the original text
		// so the value keeps its case.
		final String src = text.toLowerCase();
		final int i = src.indexOf(" " + attr + "=");
		if (i > 0) {
			final int end = src.length();
			boolean quota = false;
			final StringBuilder buf = new StringBuilder(256);
			// Scanning starts just past '=': in "img src=\"a.png\"" the match is at 3 and j starts
			// at 3 + 3 + 2 = 8, the opening quote.
			for (int j = i + attr.length() + 2; j < end; j++) {
				final char ch = text.charAt(j);
				if (('\'' == ch) || ('\"' == ch)) {
					if (quota) {
						// Either quote character opens or closes the value; an unquoted value or
						// one without its closing quote yields null.
						return buf.toString();
					}
					quota = true;
					continue;
				}
				if (quota) {
					buf.append(ch);
				}
			}
		}

		return null;
	}
}
