/*
 * Accepts only file names that start with the public prefix field, which must be set first, since
 * a null prefix makes startsWith throw.
 */
package com.lorrazo.xlib.dataservice;

import java.io.File;
import java.io.FilenameFilter;

/** 列出文件，指定前缀 */
class FilePrefixFilter implements FilenameFilter {
	public String prefix;

	final XStore store;

	FilePrefixFilter(XStore store) {
		this.store = store;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith(prefix);
	}
}
