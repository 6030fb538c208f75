/*
 * Sends the app-local close broadcast through LocalBroadcastManager, using the receiver's context.
 * Only receivers registered locally for that action get it, and no extras are attached.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.xlib.util.XLog;

final class CloseBroadcastTask implements Runnable {
    
    final ConfigReceiver receiver;
    
    CloseBroadcastTask(ConfigReceiver r) {
        receiver = r;
    }

    @Override
    public final void run() {
        XLog.getLog().debug("Send close broadcast...");
        
        Intent intent = new Intent("com.lorrazo.xps.TO_CLOSE");
        LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
    }
}
