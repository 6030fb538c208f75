/*
 * Carries one download result: the downloader that reported it, the item and an error value.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

class TaskEvent{
	final XPSDownloader owner;
	public XPSDownloadable downloadable;
	public XException error;
	
	TaskEvent(XPSDownloader owner, XPSDownloadable r, XException ex) {
		this.owner = owner;
		this.downloadable = r;
		this.error = ex;
	}
}
