/*
 * Handles two broadcasts. After boot it initializes XDevice and restarts the push services, but
 * only when a push id was stored earlier. On ACTION_RETURN_PUSHID it stores the id carried in the
 * "x_pushid" extra.
 */
package com.lorrazo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

/**
 * PushReceiver -- 开机监听, push id 返回监听
 */
public class PushReceiver extends BroadcastReceiver
{
    private static final XLog log = LoggerFactory.getLog();
    
	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) {
        	return;
        }
        
        log.debug("PushReceiver: " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	XDevice.getInstance().init(context);
            new ServiceManager(context).startIfRegistered();
        }
        else if (action.equals(PushRegistry.ACTION_RETURN_PUSHID)) {
            new ServiceManager(context).savePushId(intent);
        }
    }
}
