/*
 * Gathers the device model, OS version, screen size, carrier code and network type into one lazily
 * created shared instance, and derives identifiers from the strongest hardware or system ID it can
 * read. initialize fills the fields from the context it is given but does not store that context.
 * getUniqueId and isWifiConnected use the context passed to setContext instead. Until collection
 * runs, the getters return null or zero fields.
 */
package com.lorrazo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

/**
 * 标识设备的力度由大到小为：
 * <dl>
 * <dt>i</dt><dd>IMEI</dd>
 * <dt>s</dt><dd>设备序列号</dd>
 * <dt>m</dt><dd>Wifi模块地址</dd>
 * <dt>a</dt><dd>机器Android id</dd>
 * </dl>
 */
public final class DeviceInfo {
	private static DeviceInfo instance;
	private Context context;
	
	/**
	 * Creation is lazy and not synchronized; the first caller creates the instance.
	 */
	public static DeviceInfo getInstance() {
		if( instance == null )
			instance = new DeviceInfo();
		return instance;
	}
	
	public final void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns false when there is no telephony service, but the device and screen fields are still
	 * filled by then.
	 */
	public final boolean initialize(Context context) {
		return this.collectDeviceInfo(context);
	}
	
	/**
	 * 设备名称
	 * @return 如 Nexus S
	 */
	public final String getModel() {
		return model;
	}
	
	/**
	 * 设备使用的系统平台
	 * @return 如 Android
	 */
	public final String getPlatform() {
		return this.platform;
	}
	
	/**
	 * 获取操作系统版本号。可能包含字母，但是以数字起始，如2.3.1
	 * @return 如 3.2.7
	 */
	public final String getOsVersion() {
		return osVersion;
	}
	
	/**
	 * 获取网络运营商类别，移动是46000、46002；联通是46001；电信是46003
	 * @return MNC/MCC码
	 */
	public final String getNetworkOperator() {
		return networkOperator;
	}
	
	/**
	 * 屏幕尺寸，短边在前
	 * @return 屏幕宽度*屏幕高度
	 */
	public final String getScreenSize() {
		// Gives, for example, "1080x1920", or "0x0" if metrics were never read.
		return new StringBuilder().append(screenWidth).append('x').append(screenHeight).toString();
	}
	
	/**
	 * 检测设备wifi连接状态
	 * @return wifi是否已连接
	 */
	public final boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( cm != null ) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if( info != null ) {
				for(int i = 0; i < info.length; ++i) {
					// Compares the type name exactly with "WIFI" and returns on the first
					// connected match.
					if( info[i].getTypeName().equals("WIFI") && info[i].isConnected())
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取唯一识别号
	 * @return 唯一识别号
	 */
	public final String getUniqueId() {
		// Collection is retried with the stored context on every call while no ID has been
		// resolved.
		if( uniqueId == null )
			collectDeviceInfo(context);
		return uniqueId;
	}
	
	private String platform = "Android";
	private String model;
	private String osVersion;
	private String networkOperator;
	private int networkType;
	private int screenWidth;
	private int screenHeight;
	
	private String rawId;
	private String uniqueId;
	private String packageUniqueId;
	
	/**
	 * Tries IMEI, serial, Wi-Fi MAC and then Android ID, and prefixes the first acceptable value
	 * with its letter. If all fail, it returns the Android ID unprefixed, which may be short or
	 * null.
	 */
	private static String resolveDeviceId(Context context) {
		if( context == null )
			return null;

		String deviceId = null;
		
		TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if( teleMgr != null ) {
			deviceId = teleMgr.getDeviceId();
		}
		
		// IDs of five characters or fewer count as absent.
		if( deviceId != null && deviceId.length() > 5 ) {
			return "i." + deviceId;
		}
		
		try {  
			// SystemProperties is reached by reflection; any failure falls through to the Wi-Fi
			// step.
			Class spClZz = Class.forName("android.os.SystemProperties");

			Method get = spClZz.getMethod("get", String.class, String.class);
			
			deviceId = (String)get.invoke(spClZz, "ril.serialnumber", "none");
			
			// A serial under eight characters triggers the second property; the "none" default is
			// four characters, so it is always rejected.
			if( deviceId == null || deviceId.length() < 8 ) {
				deviceId = (String)get.invoke(spClZz, "ro.serialno", "none");
			}
			
			if( deviceId != null && deviceId.length() > 7 ) {
				return "s." + deviceId;
			}
		} catch (Exception ignore) {
			// ignore it
		}
		
		// 获取Wifi模块地址
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if( wm != null ) {
			WifiInfo wi = wm.getConnectionInfo();
			if( wi != null ) {
				deviceId = wi.getMacAddress();
			}
			
			// A MAC address must be longer than eight characters to be used.
			if( deviceId != null && deviceId.length() > 8 ) {
				return "m." + deviceId;
			}
		}
		
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if( deviceId != null && deviceId.length() > 8 ) {
			return "a." + deviceId;
		}
		
		return deviceId;
	}
	
	private boolean collectDeviceInfo(Context context) {
		// Model
		this.model = Build.MODEL;
		// OS Version
		this.osVersion = Build.VERSION.RELEASE;
		
		final DisplayMetrics dm = AppUtils.getRealMetrics(context);
		if( dm != null ) {
			// The short side becomes the width, so landscape metrics of 1920 by 1080 are stored as
			// 1080 wide and 1920 high.
			if( dm.widthPixels < dm.heightPixels ) {
				this.screenWidth = dm.widthPixels;
				this.screenHeight = dm.heightPixels; 
			}
			else {
				this.screenWidth = dm.heightPixels;
				this.screenHeight = dm.widthPixels;
			}
		}
		
		// Device ID
		String deviceId = resolveDeviceId(context);
		if( deviceId != null && deviceId != null ) {
			this.rawId = deviceId;
			
			// uniqueId signs "xId" plus the ID, such as "xIdi.123456", while packageUniqueId also
			// adds the package name and a dash, so it differs per app on the same device.
			@SuppressWarnings("all") StringBuilder temp = new StringBuilder(64);
			temp.append("xId");
			temp.append(deviceId);

			RequestSigner.getInstance();
			this.uniqueId = RequestSigner.sign(temp.toString());

			// The same buffer is cleared and reused for the second string.
			temp.delete(0, temp.length());
			temp.append("xId").append(context.getPackageName()).append('-').append(deviceId);

			RequestSigner.getInstance();
			this.packageUniqueId = RequestSigner.sign(temp.toString());
		}
		
		TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if( teleMgr == null ) {
			return false;
		}
		else {			
			// The software version is used only when Build.VERSION.RELEASE was empty.
			String str = teleMgr.getDeviceSoftwareVersion();
			if( str != null && str.length() > 0 ) {
				if( osVersion == null || osVersion.length() <= 0 )
					osVersion = str;
			}
			
			this.networkOperator = teleMgr.getNetworkOperator();
			this.networkType = teleMgr.getNetworkType();
		}
		
		return true;
	}
}
