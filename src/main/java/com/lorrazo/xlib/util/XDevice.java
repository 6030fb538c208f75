/*
 * Collects device facts (model, OS version, screen size, identifiers, carrier code and network
 * type) into one lazily created shared instance. A caller stores a Context with init, then calls
 * loadDeviceInfo, which runs readDeviceInfo to fill the fields; most getters simply return these
 * cached values. The identifier getters run readDeviceInfo themselves while their field is still
 * null. readDeviceInfo asks resolveUniqueId for a raw identifier and hashes it through XCoder into
 * the two id values, while isWiFiAvailable queries the system on every call instead of caching.
 */
package com.lorrazo.xlib.util;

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
 * 设备类(单例)
 */
public class XDevice {
	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static XDevice instance;
	
	/**
	 * Set by init and used by the no-argument loadDeviceInfo, isWiFiAvailable and the identifier
	 * getters.
	 */
	private Context context;
    private String osName = "Android";
    private String osVersion;
	private String deviceName;
	private String deviceId;
	private String deviceIdWithApp;
	private String hardwareId;
	private String networkOperator;
	private int networkType;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * 获取XDevice实例
	 */
	public static XDevice getInstance() {
		if (XDevice.instance == null) {
			XDevice.instance = new XDevice();
		}
		return XDevice.instance;
	}

	/**
	 * 初始化
	 * @param context 上下文
	 */
	public void init(Context context) {
		this.context = context;
	}
	
	/**
	 * 装载设备信息
	 * @return true成功;false失败
	 */
	public boolean loadDeviceInfo() {
		return readDeviceInfo(context);
	}

	/**
	 * 装载设备信息
	 * @param context 上下文
	 * @return true成功;false失败
	 */
	public boolean loadDeviceInfo(Context context) {
		return readDeviceInfo(context);
	}

	/**
	 * 获得设备型号
	 * @return 设备型号
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 获得操作系统名称
	 * @return 操作系统名称
	 */
	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		// A null or empty name falls back to "Android", so this setter never leaves osName empty.
		this.osName = (osName != null && osName.length() > 0) ? osName : "Android";
	}

	/**
	 * 获得操作系统版本
	 * @return 操作系统版本
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * 获得网络运营商代码
	 * @return 网络运营商代码(如：46001)
	 */
	public String getNetworkOperator() {
		return networkOperator;
	}

	/**
	 * 获得网络类型
	 * @return 0=UNKNOWN
     *         1=GPRS
     *         2=EDGE
     *         3=UMTS
     *         4=CDMA: Either IS95A or IS95B
     *         5=EVDO revision 0
     *         6=EVDO revision A
     *         7=1xRTT
     *         8=HSDPA
	 */
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * 获取手机宽度（像素）
	 * @return 手机宽度（像素）
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * 获取手机高度（像素）
	 * @return 手机高度（像素）
	 */
	public int getScreenHeight() {
		return screenHeight;
	}
	
	/**
	 * 获取手机尺寸
	 * @return 手机尺寸（**x**）
	 */
	public String getScreenSize() {
		StringBuilder sb = new StringBuilder();
		// For example, a width of 720 and a height of 1280 give "720x1280".
		sb.append(this.screenWidth).append('x').append(this.screenHeight);
		return sb.toString();
	}

	/**
	 * 判断WIFI是否可用
	 * @return true可用;false不可用
	 */
	public boolean isWiFiAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.
        		getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        
        NetworkInfo[] allNetInfo = connectivityManager.getAllNetworkInfo();
        if (allNetInfo == null) return false;
        
        for (int i = 0; i < allNetInfo.length; i ++) {
        	// Returns true on the first network whose type name is exactly "WIFI" and that is
        	// connected; Wi-Fi entries that are not connected are skipped.
        	if (allNetInfo[i].getTypeName().equals("WIFI")
        			&& allNetInfo[i].isConnected()) return true;
        }
        return false;
	}
	
	/**
	 * 获得设备唯一标识
	 * @return MD5格式的设备唯一标识
	 */
	public String getDeviceId() {
		// If resolveUniqueId finds nothing, deviceId stays null, so each call reads the device
		// info again.
		if (this.deviceId == null) readDeviceInfo(this.context);
		return this.deviceId;
	}
	
	/**
	 * 获得设备&软件唯一标识
	 * @return MD5格式的设备&软件唯一标识
	 */
	public String getDeviceIdWithApp() {
		if (this.deviceId == null) readDeviceInfo(this.context);
		return this.deviceIdWithApp;
	}
	
	/**
	 * 获得设备硬件唯一标识
	 * @return 设备硬件唯一标识
	 */
	public String getHardwareId() {
		if (this.hardwareId == null) readDeviceInfo(this.context);
		return this.hardwareId;
	}
	
	/**
	 * 读取设备唯一标识符,如果能获取到此信息则唯一(如果失败则为null或长度不足)
	 * @param context 上下文
	 * @return 设备唯一标识(可能为null)
	 */
	private String resolveUniqueId(Context context) {
		if (context == null) return null;
		
		// 1、获取IMEI
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String did = (tel == null) ? null : tel.getDeviceId();
		// Sources are tried in order, and each accepted value gets a prefix naming its source:
		// "i." for IMEI, "s." for serial, "m." for MAC, "a." for ANDROID_ID. An IMEI must be
		// longer than 5 characters.
		if ((did != null) && (did.length() > 5)) {
			return "i." + did;
		}
		
		// The block runs once; each return leaves early with the first acceptable value.
		do {
			// 2、获取ro.serialno
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// SystemProperties is reached by reflection, and any failure is swallowed so the
				// MAC and ANDROID_ID steps still run. The default "none" has only 4 characters, so
				// it fails the length checks.
				did = (String) (get.invoke(c, "ril.serialnumber", "none"));
				if (did == null || did.length() < 8) {
					did = (String) (get.invoke(c, "ro.serialno", "none"));
				}
				if ((did != null) && (did.length() > 7)) {
					return "s." + did;
				}
				
			} catch (Exception e) {
			}
			
			// 3、获取无线MAC地址
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				if (connectionInfo != null) did = connectionInfo.getMacAddress();
				// A MAC address must be longer than 8 characters to be accepted.
				if ((did != null) && (did.length() > 8)) {
					return "m." + did;
				}
			}

			// 4、ANDROID_ID
			did = Settings.Secure.getString(context.getContentResolver(), 
					Settings.Secure.ANDROID_ID);
			if ((did != null) && (did.length() > 8)) {
				return "a." + did;
			}
			
		} while (false);

		// Reached when no source passed; returns the last ANDROID_ID read without a prefix, which
		// may be null or short.
		return did;
	}
	
	/**
	 * 读取设备信息
	 * @param context 上下文
	 * @return 是否成功
	 */
	private boolean readDeviceInfo(Context context) {
		this.deviceName = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm != null) {
			// Puts the shorter side in screenWidth whatever the orientation; a 1920x1080 landscape
			// display is stored as width 1080 and height 1920.
			if (dm.widthPixels < dm.heightPixels) {
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			} else {
				screenWidth = dm.heightPixels;
				screenHeight = dm.widthPixels;
			}
		}
		
		// 设置hardwareId & deviceId
		String did = resolveUniqueId(context);
		// With no identifier, hardwareId and both hashes keep whatever values they held before.
		if (did != null) {
			this.hardwareId = did;
			
			// 设置deviceId
			StringBuilder sb = new StringBuilder(64);
			// deviceId hashes "xId" plus the prefixed id, for example "xIdi.123456".
			sb.append("xId");
			sb.append(did);
			this.deviceId = XCoder.getInstance().getMD5(sb.toString());
			
			// 设置deviceIdWithApp
			sb.delete(0, sb.length());
			// Adding the package name and '-' gives each app on the same device a different hash.
			sb.append("xId")
			  .append(context.getPackageName())
			  .append('-')
			  .append(did);
			this.deviceIdWithApp = XCoder.getInstance().getMD5(sb.toString());
		}

		// 获得电话信息
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false without setting the carrier fields, though the model, screen and id fields
		// set above are kept.
		if (tel == null) return false;
		
		// 获得操作系统版本信息
		String fw = tel.getDeviceSoftwareVersion();
		// The firmware version is used only when Build.VERSION.RELEASE gave an empty or null
		// version.
		if ((fw != null) && (fw.length() > 0)
				&& ((osVersion == null) || (osVersion.length() <= 0))) {
			osVersion = fw;
		}

		// 获得网络供应商信息
		this.networkOperator = tel.getNetworkOperator();
		this.networkType = tel.getNetworkType();

		return true;
	}
}
