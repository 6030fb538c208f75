/*
 * Reloads the service data and then starts the home channel's activity again.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XLog;

final class RestartHomeTask implements Runnable {
    
    final ConfigReceiver receiver;
    
    RestartHomeTask(ConfigReceiver r) {
        receiver = r;
    }

    @Override
    public final void run() {
        XLog.getLog().debug("Restart home...");
        
        // Data is reloaded first, so the home channel read next comes from the fresh data.
        XPSService.getInstance().reloadData();
        
        XPSDataIntent intent = new XPSDataIntent(receiver.context, 
            XPSService.getInstance().getHomeChannel());
        intent.putExtra("x_home", true);
        // CLEAR_TOP removes activities above an existing home instance, and NEW_TASK allows
        // starting from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // The intent is stored as the service's home intent before it is launched.
        XPSService.getInstance().setHomeIntent(intent);
        
        receiver.context.startActivity(intent);
    }

}
