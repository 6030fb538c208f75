/*
 * Gives the host app its interface to the push system. It stores settings in the "x_push"
 * preferences, starts PushService plus either an HTTP or an XMPP data service, and tracks the push
 * id. registerApp records the app id and entry component, clears the stored push id when it no
 * longer matches, and broadcasts registration through RegisterTask. savePushId stores an incoming
 * id and, when it changed, opens the entry activity with it. PushItem reads the same preference
 * keys.
 */
package com.lorrazo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrazo.push.http.HttpDataService;
import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.push.service.PushService;
import com.lorrazo.push.xmpp.XmppDataService;
import com.lorrazo.xlib.util.XLog;

/**
 * isPublicService: 是否使用公共服务, 使用公共服务时, service name和连接服务器地址(包括http和xmpp)都应该完全一致.
 */
public final class ServiceManager
{
	/**
	 * Package-private so that RegisterTask can read preferences and send broadcasts.
	 */
	SharedPreferences prefs;
	Context context;
	private static final XLog log = LoggerFactory.getLog();

	public ServiceManager(Context context)
	{
		this.context = context;
        prefs = context.getSharedPreferences(PushRegistry.PREFS_NAME, 0);		
	}

	public final void disablePublicService()
	{
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("SETTINGS_PUBLIC_SERVICE", false);
		e.commit();
	}
	public final boolean isPublicService()
	{
		// Defaults to false when the key is absent.
		return prefs.getBoolean("SETTINGS_PUBLIC_SERVICE", false);
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * 设置连接地址，包括HTTP和XMPP连接地址
	 */
	public final void setConnectUrl(String target)
	{
		SharedPreferences.Editor e = prefs.edit();
		e.putString("SETTINGS_CONNECT_URL", target);
		e.commit();
	}
	
	public final void setNotificationIcon(int resId)
	{
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("NOTIFICATION_ICON", resId);
		e.commit();
	}
	
	public final void setNotificationLayout(int resId)
	{
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("NOTIFICATION_LAYOUT", resId);
		e.commit();
	}

	/**
	 * 注册信息, 并广播注册请求
	 *
	 * @param appId 应用id
	 * @param pushId 上次得到的push id
	 * @param target 收到消息通知时启动的class
	 */
	public final void registerApp(String appId, String pushId, Class<?> target)
	{
		// The wake-lock setting is turned on only when the manifest requests the permission, and
		// nothing in this method turns it off.
		if (hasPermission(context, "android.permission.WAKE_LOCK")) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("SETTINGS_WAKE_LOCK", true);
			e.commit();
		}
		// Services start even when appId is null, and only the registration below is skipped.
		startPushService();
        
		if (appId == null) {
			return;
		}
		
		String pkg = context.getPackageName();
		String cls = target.getName();
		log.debug("ServiceMgr.registerApp: " + appId + "," + pkg + "," + cls);
		// 保存并比较是否是同一个appId
		SharedPreferences.Editor e = prefs.edit();
		// appId是否变化了
		if (!appId.equals(prefs.getString(PushRegistry.PREF_APP_ID, null))) {
			// For example, stored app id "a" and new id "b" drop the push id. With the same app
			// id, a null or different pushId also drops it, and only an exact match keeps it.
			e.remove("x_push_id");
		}
		else if (pushId == null || !pushId.equals(prefs.getString("x_push_id", null))) {
			// 服务器注册信息不一致
			e.remove("x_push_id");
		}
		e.putString(PushRegistry.PREF_APP_ID, appId);
		e.putString(PushRegistry.PREF_APP_PKGNAME, pkg);
		e.putString(PushRegistry.PREF_APP_CLASSNAME, cls);
		e.commit();
		
		// The registration broadcast goes out on a background thread after RegisterTask's
		// three-second delay.
		if (cls != null && cls.length() > 0) {
			new Thread(new RegisterTask(this)).start();
		}
	}

	/**
	 * 取消注册
	 */
	public final void unregisterApp(String appId)
	{
		// PushService is stopped whether or not appId is given.
		Intent intent = new Intent(context, PushService.class);
        context.stopService(intent);
        log.debug("ServiceMgr.unregisterApp: " + appId);
       
		if (appId != null) {
			// 删除注册
			SharedPreferences.Editor e = prefs.edit();
			e.remove("x_push_id");
			e.commit();
			// 告诉其他子应用
			intent = new Intent();
	        // The group id goes in "x_group", the extra PushRegistry.unregisterApp reads.
	        intent.setAction("com.lorrazo.push.unregister.2.0");
	        intent.putExtra("x_group", appId);
	        context.sendBroadcast(intent);			
		}
	}
    
	private void startPushService()
	{
		// 启动 service
		Intent serviceIntent = new Intent(context, PushService.class);
        context.startService(serviceIntent);

        // 启动 TCP/IP 或 HTTP service
        boolean isHttp = 1 ==
        	prefs.getInt("SETTINGS_CONNECT_TYPE", 1);
        Class<?> serviceClass;
        if (isHttp) {
        	serviceClass = HttpDataService.class;
        }
        else  {
        	serviceClass = XmppDataService.class;
        }
        
		if (isPublicService()) {
			// Under the public service, the data service is addressed by an action equal to its
			// class name rather than by an explicit component.
			Intent intent = new Intent(serviceClass.getName());
	        context.startService(intent);
		}
		else {
			Intent intent = new Intent(context, serviceClass);
	        context.startService(intent);
		}
	}
	
	protected final void savePushId(Intent intent)
	{
        String pushId = intent.getStringExtra("x_pushid");
        
        // 保存并比较是否是同一个pushId
        String oldPushId = prefs.getString("x_push_id", null);
        SharedPreferences.Editor e = prefs.edit();
        // A missing extra removes the stored id.
        if (pushId == null ) {
        	e.remove("x_push_id");
        }
        else {
        	e.putString("x_push_id", pushId);
        }
        e.commit();
        
        // The callback runs only on a change. For example, "abc" then "abc" gives no callback,
        // null then "x" gives one, and null then null gives none.
        if (oldPushId != pushId && (oldPushId == null || !oldPushId.equals(pushId))) {
        	callbackPushId();
        }
	}

	private void callbackPushId()
	{
		log.debug("ServiceMgr.callbackPushId...");
		final SharedPreferences prefs = this.prefs;
    	try {
            Intent intent = new Intent();
            intent.setClassName(
            		prefs.getString(PushRegistry.PREF_APP_PKGNAME, null), 
            		prefs.getString(PushRegistry.PREF_APP_CLASSNAME, null));
            intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("x_target", "x_pushid");
            // This reads back the id just committed by savePushId.
            intent.putExtra("x_pushid", prefs.getString("x_push_id", null));
			context.startActivity(intent);
		}
		catch(Throwable e) {
			// Any failure, such as a missing entry component, is logged and not rethrown.
			log.error("PushMgr.register error: ", e);
		}
	}
	
	protected final void startIfRegistered()
	{
		String pushId = prefs.getString("x_push_id", null);
		if (pushId != null && pushId.length() > 0) {
			startPushService();
		}
	}
	
	/**
	 * 检测manifest中是否申请了该权限
	 */
	private static boolean hasPermission(Context context, String permissionName) {
		// Any failure, including a package that requests no permissions, ends in false. Names are
		// compared case-insensitively.
		try {
			PackageManager pkgManager = context.getPackageManager();
			PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissionStrings = pkgInfo.requestedPermissions;
			for(int i=0; i<permissionStrings.length; i++) {
				if (permissionName.equalsIgnoreCase(permissionStrings[i])) {
					return true;
				}
			}
		}
		catch(Throwable e) {
		}
		return false;
	}
}
