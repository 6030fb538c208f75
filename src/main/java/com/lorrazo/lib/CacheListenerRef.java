/*
 * Pairs cached data with a weak link to its listener, bound to the owning cache thread.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XDownloadListener;

import java.lang.ref.WeakReference;

class CacheListenerRef {

	final XPSDataCacheThread thread;
	Object data;
	WeakReference<XDownloadListener> listenerRef;
	
	public CacheListenerRef( XPSDataCacheThread thread, Object data, XDownloadListener listener) {
		this.thread = thread;
		
		this.data = data;
		// When the listener is garbage collected, this reference is enqueued on thread.refQueue.
		listenerRef = new WeakReference<XDownloadListener>(listener, thread.refQueue);
	}
}
