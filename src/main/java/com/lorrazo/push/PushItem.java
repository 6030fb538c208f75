/*
 * Holds one push message: it is filled from a JSON object, carried between components through a
 * Parcel rebuilt by PushItemCreator, and turned into a status-bar notification. The launch intent,
 * icon and layout are read from the shared "x_push" preferences that ServiceManager writes.
 * showNotification resolves the sound and stores the context, so it must run before playSound.
 * When a receipt URI is present, it starts a ReceiptTask on its own thread.
 */
package com.lorrazo.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.lorrazo.push.util.LoggerFactory;
import com.lorrazo.xlib.util.XLog;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我定义的数据实体类，实现了Parcelable接口
 */
public class PushItem implements Parcelable
{
	/**
	 * Shared logger, also used by ReceiptTask for its receipt messages.
	 */
	static final XLog log = LoggerFactory.getLog();

	/**
	 * 消息id
	 */
	public int notifyId = 1;
	/**
	 * 来自哪个服务
	 */
	public String group;

	/**
	 * 启动目标
	 */
	public String target;

	/**
	 * 消息标题
	 */
	public String title;

	/**
	 * 消息内容
	 */
	public String content;

	/**
	 * 消息发布时间
	 */
	public String pubDate;

	/**
	 * 消息uri
	 */
	public String uri;

	/**
	 * 消息回执，可使用普通GET请求，不处理应答结果。
	 */
	public String receiptUri;
	
	/**
	 * 声音. raw文件名去除"sound_"前缀的部分。如文件 sound_xxx.mp2，这里只需要填"xxx"即可。
	 */
	String sound;
	/**
	 * 声音资源id
	 */
	private int soundId;
	
	/**
	 * 图标
	 */
	private int icon = 0;
	
	/**
	 * 视图界面
	 */
	private int layout = 0;
	/**
	 * Set only by showNotification, and playSound takes its AudioManager from it, so playSound
	 * depends on an earlier showNotification call.
	 */
	private Context context;

	public PushItem()
	{
		// A soundId of 0 means no sound. showNotification later sets it to -1 for "none" or to a
		// raw resource id.
		soundId = 0;		
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in PushItemCreator.createFromParcel. soundId,
		// icon, layout and context are not written, so an unparceled item gets them again from
		// showNotification.
		dest.writeInt(notifyId);
		dest.writeString(group);
		dest.writeString(target);
		dest.writeString(title);
		dest.writeString(this.content);
		dest.writeString(pubDate);
		dest.writeString(uri);
		dest.writeString(receiptUri);
 		dest.writeString(sound);
	}

	public static final Creator<PushItem> CREATOR = new PushItemCreator();

	public final void parseJson(JSONObject obj)
	{
		try
		{
			// Null or JSON null values are skipped. Keys are lowercased before matching, so
			// "PubDate" fills pubDate, and unknown keys are ignored.
			for(Iterator<String> it = obj.keys(); it.hasNext(); )
			{
				String key = it.next();
				Object val = obj.get(key);
				
				if(val == null || val == JSONObject.NULL)
					continue;
				
				key = key.toLowerCase();
				if("group".equals(key))
					group = val.toString();
				else if("target".equals(key))
					target = val.toString();
				else if("title".equals(key))
					title = val.toString();
				else if("content".equals(key))
					content = val.toString();
				else if("pubdate".equals(key))
					pubDate = val.toString();
				else if("uri".equals(key))
					uri = val.toString();
				else if("receipt_uri".equals(key))
					receiptUri = val.toString();
				else if("notifyid".equals(key))
					notifyId = Integer.parseInt(val.toString());
				else if("sound".equals(key))
					sound = val.toString();
			}
		}
		catch(JSONException e)
		{
			// A JSONException stops the loop, but fields parsed before it are kept.
			e.printStackTrace();
		}
	}

    /**
     * For example, group "news" with notifyId 5 gives "news5".hashCode(), so a repeated group and
     * id pair reuses the same code. No group, or a notifyId of 0, falls back to a random number
     * seeded by the current time.
     */
    public final int createNotificationId()
	{
		int id = new Random(System.currentTimeMillis()).nextInt();
		if (group != null && group.length() > 0) {
			if (notifyId == 0) {
				return id;
			}
			else {
				return (group + notifyId).hashCode();
			}
		}
		else {
			return id;
		}
	}
	
    public final boolean showNotification(Context context, Notification notification)
	{
	    SharedPreferences prefs = context.getSharedPreferences(PushRegistry.PREFS_NAME, 0);
	    Intent intent = null;
	    // Only a non-empty group builds a launch intent. Without a group, the notification gets no
	    // content intent. A null target, or no stored entry component, returns false before the
	    // notification is touched.
	    if (group != null && group.length() > 0) {
			if (target == null) {
				return false;
			}
		    String appPkgName = prefs.getString(PushRegistry.PREF_APP_PKGNAME, null);
		    String appClsName = prefs.getString(PushRegistry.PREF_APP_CLASSNAME, null);
			if (appPkgName == null || appClsName == null) {
				return false;
			}
		    intent = new Intent();
		    intent.setClassName(appPkgName, appClsName);
		    // An empty target or "launch" opens the entry activity as the launcher would. Any
		    // other target opens it with ACTION_VIEW and passes the target as "x_target".
		    if (target.length() == 0 || "launch".equalsIgnoreCase(target)) {
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		    }
		    else {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent.putExtra("x_target", target);
		    }
		}
	    this.context = context;
		// These values come from ServiceManager.setNotificationIcon and setNotificationLayout, and
		// 0 means unset.
		icon = prefs.getInt("NOTIFICATION_ICON", 0);
		layout = prefs.getInt("NOTIFICATION_LAYOUT", 0);

		// sound
		if (sound != null && sound.length() > 0) {
			// "none" becomes -1, so playSound reports success without playing. Otherwise the raw
			// resource "sound_" plus the name is looked up, and getIdentifier yields 0 when it is
			// absent.
			if ("none".equals(sound)) {
				soundId = -1;
			}
			else {
				Resources res = context.getResources();
				String pkgName = context.getPackageName();
				soundId = res.getIdentifier("sound_" + sound, "raw", pkgName);			
			}
		}
		
	    notification.icon = icon;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = content;
		
		PendingIntent pi = null;
		if (intent != null) {
			// FLAG_ONE_SHOT lets the pending intent fire only once. The request code comes from
			// createNotificationId.
			pi = PendingIntent.getActivity(this.context, createNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);
		}

		// A custom layout is filled through the framework ids icon, title and text1, so the layout
		// needs those views.
		if (layout != 0) {
			RemoteViews contentView = new RemoteViews(this.context.getPackageName(), layout);
			if (icon != 0) {
				contentView.setImageViewResource(android.R.id.icon, icon);
			}
			contentView.setTextViewText(android.R.id.title, title);
			contentView.setTextViewText(android.R.id.text1, content);
			notification.contentView = contentView;
			notification.contentIntent = pi;
		}
		else {
	    	// Falls back to a system info icon when no icon was configured.
	    	if (notification.icon == 0) {
	    		notification.icon = android.R.drawable.ic_dialog_info;
	    	}
			Notification.Builder.recoverBuilder(this.context, notification)
					.setContentTitle(title).setContentText(content).setContentIntent(pi).build();
		}
				
		if (receiptUri != null && receiptUri.length() > 0) {
			// receipt
			new Thread(new ReceiptTask(this)).start();
		}
		
		return true;
	}
	
    public final boolean playSound(Context context)
	{
		boolean ret = false;
		// Returns true for -1 or when playback started. It returns false for 0, for a muted
		// notification stream, or when an error is logged.
		if (soundId < 0) {
			ret = true;
		}
		else if (soundId != 0) {
			try {
				AudioManager audio = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
				int vol = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				if (vol != 0) {
					MediaPlayer mp = MediaPlayer.create(context, soundId); 
					mp.start(); 
					ret = true;
				}
			}
			catch(Throwable e) {
				log.error("PushItem.playSound error: ", e);
			}
		}
		
		return ret;
	}
}
