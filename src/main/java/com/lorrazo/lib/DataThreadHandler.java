/*
 * Sends DataThreadMessage results to the listener stored in the thread's listeners map under the
 * message's data. arg1 1 reports completion, removing the listener when arg is 0 and also passing
 * updated to an UpdatedListener. arg1 2 reports failure and always removes the listener.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.lib.XPSDataListener.UpdatedListener;

class DataThreadHandler extends Handler {
	final XPSDataThread thread;
	DataThreadHandler(XPSDataThread t) {
		thread = t;
	}
	@Override
	public void handleMessage(Message msg) {
		final DataThreadMessage obj = (DataThreadMessage)msg.obj;
		
		if (obj != null) {
			XPSDataListener listener = thread.listeners.get(obj.data);
			if (listener != null) {
				if (1 == msg.arg1) {
					if (obj.arg == 0) {
						thread.listeners.remove(obj.data);
					}
					listener.dataDidFinish(obj.arg);
					if (listener instanceof UpdatedListener) {
						((UpdatedListener)listener).dataDidUpdated(obj.updated);
					}
				} else if (2 == msg.arg1){
					thread.listeners.remove(obj.data);
					listener.dataDidFail(obj.error);
				}
			}
		}
	}
	
}
