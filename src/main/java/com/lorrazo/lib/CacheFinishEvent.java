/*
 * Bundles a finished cache job's listener, result data and error with the cache thread that
 * produced it, so they travel together as one object.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

class CacheFinishEvent {

	final XPSDataCacheThread thread;
	
	public XDownloadListener listener;
	public Object data;
	public XException error;
	
	public CacheFinishEvent( XPSDataCacheThread thread, XDownloadListener listener, Object data, XException error ) {
		this.thread = thread;
		
		this.listener = listener;
		this.data = data;
		this.error = error;
	}
}
