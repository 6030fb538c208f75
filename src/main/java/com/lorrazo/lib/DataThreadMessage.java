/*
 * Carries a result from a data thread, built either with a numeric argument and updated flag or
 * with an error.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

class DataThreadMessage {

	final XPSDataThread thread;
	public Object data;
	public int arg;
	public boolean updated;
	public XException error;
	
	public DataThreadMessage( XPSDataThread thread, Object data, int arg, boolean updated ) {
		
		this.thread = thread;
		this.data = data;
		this.arg = arg;
		
		this.updated = updated;
	}

	/**
	 * Here arg stays 0 and updated stays false, by Java defaults.
	 */
	public DataThreadMessage( XPSDataThread thread, Object data, XException error ) {
		
		this.thread = thread;
		this.data = data;
		this.error = error;
	}
}
