/*
 * Waits three seconds, then broadcasts the register request. Its "x_group" extra holds the app id
 * and its "x_package" extra the package, the same extras PushRegistry.registerPendingApp reads.
 */
package com.lorrazo.push;

import android.content.Intent;

/**
 * 延迟3秒后广播注册请求
 */
final class RegisterTask implements Runnable
{
	final ServiceManager manager;
	
	RegisterTask(ServiceManager manager)
	{
		this.manager = manager;
	}
	
	@Override
    public final void run()
    {
  		try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
		}

		Intent intent = new Intent();
        intent.setAction("com.lorrazo.push.register.2.0");
		intent.putExtra("x_group", manager.prefs.getString(PushRegistry.PREF_APP_ID, null));
        intent.putExtra("x_package", manager.prefs.getString(PushRegistry.PREF_APP_PKGNAME, null));
        // Outside the public service, the package name is added as a category so the broadcast
        // reaches only receivers declaring it.
        if (!manager.isPublicService()) {
    		intent.addCategory(manager.prefs.getString(PushRegistry.PREF_APP_PKGNAME, null));
        }
		manager.context.sendBroadcast(intent);
    }
}
