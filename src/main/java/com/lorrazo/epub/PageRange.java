package com.lorrazo.epub;

/**
 * Specifies the range of lines that constitutes a page. The ranges are
 * zero-based.
 */
public final class PageRange {
	/**
	 * The first line of this page.
	 */
	public int startLine;
	/**
	 * The number of lines occupied by this page.
	 */
	public int lineCount;
}
