/*
 * Sends a GET to the item's receipt URI up to three times, each attempt one second after the last,
 * and stops at the first result of 0.
 */
package com.lorrazo.push;

import com.lorrazo.xlib.http.XConnection;

/**
 * 用于尝试回执, 最多进行3次回执
 */
final class ReceiptTask implements Runnable
{
	final PushItem item;
	ReceiptTask(PushItem item)
	{
		this.item = item;
	}
	
	@Override
    public final void run()
    {
		PushItem.log.debug("PushItem.receipt...");
    	try {
			XConnection xconn = new XConnection();
			int count = 3;
			while(count > 0) {
				try {
					// The pause also comes before the first attempt, and an interrupt only
					// shortens it.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				--count;
				xconn.doGet(item.receiptUri, null);
				// A result of 0 counts as success. Otherwise the connection message is logged and
				// another attempt follows while any remain.
				if (xconn.result == 0) {
					PushItem.log.debug("PushItem.receipt OK.");
					break;
				}
				else {
					PushItem.log.error("PushItem.receipt error: " + xconn.message);
				}
			}
		}
		catch(Throwable e) {
			PushItem.log.error("PushItem.receipt error: ", e);
		}
    }
}
