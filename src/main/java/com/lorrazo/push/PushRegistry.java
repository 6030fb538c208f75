/*
 * Keeps, in shared preferences, the package of each group waiting for a push id, and delivers the
 * id to those packages by broadcast. registerPendingApp stores a group's package and a pending
 * flag. updatePushId later sends the new id to every flagged group and clears the flags.
 * unregisterApp drops both entries. The last id is cached in a static field, so a group that
 * registers afterwards gets it at once.
 */
package com.lorrazo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorrazo.push.util.LoggerFactory;

import java.util.Set;

/**
 * 记录需要接收push id的子应用, 并把push id发送给它们
 */
public final class PushRegistry
{
	public static final String PREFS_NAME = "x_push";
	public static final String PREF_APP_ID = "x_app_id";				// 应用id
	public static final String PREF_APP_PKGNAME = "x_app_p";			// 入口package
	public static final String PREF_APP_CLASSNAME = "x_app_c";		// 入口classname
	public static final String PREF_APP_NEED_REGISTER = "x_app_r_";	// 由各子应用写入，表示需要注册
	public static final String PREF_APPLIST_PREFIX = "x_applist_p_";	// 由各子应用写入，所有需要接受推送的应用
	public static final String ACTION_RETURN_PUSHID = "com.lorrazo.push.pushid";
	
	/**
	 * Holds the last push id passed to updatePushId, not an app id. It stays null until then, so
	 * groups that register earlier stay pending.
	 */
	private static String appId = null;
	
	/**
	 * 更新push id。并通知等待注册的子应用。
	 */
	public static void updatePushId(Context context, String pushId)
	{
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);	
	    Set<String> keys = null;
    	if (prefs.getAll() != null) {
        	keys = prefs.getAll().keySet();
        }
        if (keys == null || keys.size() == 0) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        for(String key : keys) {
        	// A flag key x_app_r_G yields group G, whose package is stored under x_applist_p_G.
        	// The flag is removed even when no package is stored.
        	if (key.startsWith(PREF_APP_NEED_REGISTER)) {
        		String appId = key.substring(PREF_APP_NEED_REGISTER.length());
        		String pkg = prefs.getString(PREF_APPLIST_PREFIX + appId, null);
        		if (pkg != null) {
        			sendPushIdTo(context, pkg, pushId);
        		}
        		e.remove(PREF_APP_NEED_REGISTER + appId);
        	}
        }
        e.commit();
        appId = pushId;
	}
	
	/**
	 * 记录子应用需要注册。
	 */
	public static void registerPendingApp(Context context, Intent intent)
	{
		String groupId = intent.getStringExtra("x_group");
		String pkgName = intent.getStringExtra("x_package");
		if (groupId != null) {
	        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);	
	        SharedPreferences.Editor e = prefs.edit();
	        e.putString(PREF_APPLIST_PREFIX + groupId, pkgName);
	        e.putBoolean(PREF_APP_NEED_REGISTER + groupId, true);
	        e.commit();
	        
	        // 抓紧告诉他
	        if (appId != null) {
	        	sendPushIdTo(context, pkgName, appId);
	            e.remove(PREF_APP_NEED_REGISTER + groupId);
	            e.commit();
	        }
		}
	}
	
	public static void unregisterApp(Context context, Intent intent)
	{
		String groupId = intent.getStringExtra("x_group");
		if (groupId != null) {
	        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);	
	        SharedPreferences.Editor e = prefs.edit();
	        e.remove(PREF_APPLIST_PREFIX + groupId);
	        e.remove(PREF_APP_NEED_REGISTER + groupId);
	        e.commit();
		}
	}

	private static void sendPushIdTo(Context context, String pkgName, String pushId)
	{
		LoggerFactory.getLog().debug("Return push id to: " + pkgName);
    	Intent intent = new Intent();
        intent.setAction(ACTION_RETURN_PUSHID);
        intent.putExtra("x_pushid", pushId);
        // setPackage limits delivery to the target package. The package name is also added as a
        // category, so the receiver's intent filter must declare it.
        intent.addCategory(pkgName);
        intent.setPackage(pkgName);
        context.sendBroadcast(intent);	
	}
}
