/*
 * Processes XPSData updates on one background thread and reports each outcome through a handler
 * message. updateData appends an item and its listener, and starts the thread on first use. run
 * takes items from the head of pending and runs the item's own processing step and the processor's
 * update in the order the item asks for. It then posts a success or error message and removes the
 * item.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;

public class XPSDataThread extends Thread {
	
	private final int successWhat = 1;
	private final int errorWhat = 2;

	private boolean stopped = false;
	private boolean started = false;
	
	private ArrayList<XPSData> pending;
	
	private XPSDataProcessor processor = null;
	
	Handler handler = new DataThreadHandler(this);
	/**
	 * Keyed by item; a second call with an equal item replaces its listener.
	 */
	HashMap<XPSData, XPSDataListener> listeners;
	
	public XPSDataThread() {
		super("XPSDataThread");
		processor = new XPSDataProcessor();
		processor.setThread(this);
	}
	
	public void stopThread() {
		stopped = true;
		processor.stop();
	}

	public synchronized void updateData(XPSData data, XPSDataListener listener) {
		
		if( pending == null ) {
			pending = new ArrayList<XPSData>(4);
			listeners = new HashMap<XPSData, XPSDataListener>(4);
		}
		
		pending.add(data);
		listeners.put(data, listener);
		
		// A thread can be started only once, so started guards the single start call; pending is
		// created here before run reads it.
		if( !started ) {
			started = true;
			start();
		}
	}

	protected void sendMessage(int message, DataThreadMessage data) {
		Message msg = handler.obtainMessage();
		msg.arg1 = message;
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/**
	 * Posts a success message with the given state and updated set to false, and leaves pending as
	 * it is.
	 */
	protected void notifyFinish(XPSData data, int dataState) {
		Message msg = handler.obtainMessage();
		msg.arg1 = successWhat;
		msg.obj = new DataThreadMessage(this, data, dataState, false);
		handler.sendMessage(msg);
	}
	
	private synchronized int pendingCount() {
		return pending.size();
	}

	/**
	 * A non-zero processor result becomes an error carrying the processor's message. Any thrown
	 * error is logged and reported with a fixed code, so the loop keeps going.
	 */
	private XException performUpdate(XPSData data) {
		
		XException error = null;
		try {
			int ret = processor.updateData(data);
			if( ret != 0)
				error = new XException(ret, processor.getMessage());
			
		} catch( Throwable e) {
			XLog.getLog().error("XPSDataThread run error: ", e);
			error = new XException(65544, e.toString());
		}
		return error;
	}

	@Override
	public void run() {
		
		while( !stopped ) {

			if( pending.size() <= 0 ) {
				
				// Waits up to 100 times 200 ms, about 20 seconds, then goes round the outer loop
				// again.
				for( int i=0; i<100; i++) {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if( stopped || pending.size() > 0 )
						break;
				}
				if( pending.size() <= 0 )
					continue;
			}
			
			while( pendingCount() > 0 ) {

				XPSData data;
				synchronized( this ) {
					data = pending.get(0);
				}

				boolean updated = false;
				XException error = null;
				// With flag 1 the update runs before processData, and with flag 2 it runs after;
				// an error at any step skips the later steps. processData returning true marks the
				// item updated, but with flag 2 the later update's result replaces that value.
				if( data.getDataProcess() != null ) {
					int flag = data.getDataProcess().getDataProcessFlag(data);
					// flag 1: update before processing, flag 2: update after processing
					if( 1 == flag) {
						error = performUpdate(data);
						updated = processor.isDataUpdated();
					}
					if( error == null ) {
						try {
							if( data.getDataProcess().processData(data, this) )
								updated = true;
							
						} catch (XException e) {
							error = e;
						}
					}
					if( error == null && 2 == flag) {
						error = performUpdate(data);
						updated = processor.isDataUpdated();
					}

				} else {
					error = performUpdate(data);
					updated = processor.isDataUpdated();
				}
				
				if( error == null ) {
					sendMessage(successWhat, new DataThreadMessage(this, data, 0, updated) );
				} else {
					XPSStat.onError(error);
					sendMessage(errorWhat, new DataThreadMessage(this, data, error));
				}
				
				// The head is removed only after its message is posted, under the same lock
				// updateData uses to append.
				synchronized( this ) {
					pending.remove(0);
				}
			}
		}
	}

}
