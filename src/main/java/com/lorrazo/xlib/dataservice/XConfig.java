/*
 * Holds per-application configuration and session state for the app. A string key/value map is
 * loaded from and saved whole to "xconfig.ini" through XFileStore. Storage paths, the user agent,
 * the Basic auth header and the HTTP parameters are built lazily and cached, and the setters and
 * reload methods null the caches so they are rebuilt. The user agent reads AppVersion, which
 * loadDeviceInfo fills. getHttpParams copies ConnectionAddOnsParams, which
 * setConnectionAddOnsParams fills, so both should run first. setXWtoken parses a single-sign-on
 * token string that can also supply the user name and user token.
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * 配置存储类.
 */

public class XConfig {
	public static final String PREFIX_RELATIVE_PATH = ":/";

	protected Context mContext;

	/** 所有配置. */
	protected HashMap<String, String> mConfigs;

	/** 当前配置的应用. */
	public String AppCode;

	/** 当前配置的组. */
	public String Group;

	/** 设备编号. */
	public String DeviceId;

	/** 当前语言. */
	public String AppLang;

	/** 当前软件版本. */
	public String AppVersion;

	/** 当前服务端版本. */
	public String CodeVersion;

	/** http请求时附加的参数. */
	public String ConnectionAddOnsParams;

	/** 连接user-agent. */
	String connectionUserAgent;

	/** 应用程序私有的存储目录. */
	String privateStorePath;

	/** 缓存路径. */
	String cachePath;

	/** 缓存基础URL. */
	String cacheBaseUrl;

	/** 用户名密码的Basic验证签名. */
	String basicAuth;
	
	String userName;
	String userPass;
	String userToken;
	String xwToken;
	
	/* xwToken过期时间. */
	long xwTokenExpireTime = 0;
	
	boolean singleSignOn = false;

	/**
	 * 构造.
	 * 
	 * @param context
	 *            context
	 */
	public XConfig(Context context) {
		mContext = context;
		mConfigs = new HashMap<String, String>(24);
	}

	/**
	 * 加载所有配置.
	 * 
	 * @param appCode
	 *            应用代码
	 */
	public void loadConfig(String appCode) {
		this.AppCode = appCode;
		
		// Paths derived from AppCode and Group are cleared so they are rebuilt for the new
		// application.
		Group = null;
		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;
		load();
	}

	/**
	 * 加载所有配置(带group).
	 * 
	 * @param appCode
	 *            应用代码
	 * @param group
	 *            设置组
	 */
	public void loadConfig(String appCode, String group) {
		this.AppCode = appCode;
		this.Group = group;

		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;
		load();
	}

	public Context getContext() {
		return mContext;
	}

	public String getGroup() {
		return Group;
	}

	public void setGroup(String group) {
		this.Group = group;
	}

	public String getBasicAuth() {
		return basicAuth;
	}

	/**
	 * 生成连接Basic验证签名.
	 */
	public void setBasicAuth() {
		// Built only once per credential change, because setUserName and setUserPass reset
		// basicAuth to null. The header is "Basic " plus base64 of "name:" followed by the MD5 of
		// the password.
		if (basicAuth == null && userName != null) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(userName).append(':').append(XCoder.getInstance().getMD5(userPass));
			basicAuth = "Basic " + XCoder.getInstance().base64Encode(sb.toString());
		}
	}

	public void resetConnectionUserAgent() {
		connectionUserAgent = null;
	}

	public String getConnectionUserAgent() {
		// Produces "device/AppVersion (os;osVersion;screen;s;operator;wifi|wwan)". Once cached,
		// the network type is not updated until resetConnectionUserAgent is called.
		if (connectionUserAgent == null) {
			XDevice device = XDevice.getInstance();
			StringBuilder sb = new StringBuilder(128);
			sb.append(device.getDeviceName()).append('/').append(AppVersion);

			sb.append(" (");
			sb.append(device.getOsName()).append(';');
			sb.append(device.getOsVersion()).append(';');
			sb.append(device.getScreenSize()).append(';');
			sb.append("s;");

			sb.append(device.getNetworkOperator()).append(';');
			if (device.isWiFiAvailable()) {

				sb.append("wifi");
			} else {
				sb.append("wwan");
			}

			sb.append(')');

			connectionUserAgent = sb.toString();
		}

		return connectionUserAgent;
	}

	/**
	 * 生成连接使用的附加参数.
	 */
	public void setConnectionAddOnsParams() {
		// Produces a language tag such as "en-us" and a query fragment carrying the language,
		// screen size, platform and AppCode.
		AppLang = new StringBuilder(8).append(Locale.getDefault().getLanguage())
		        .append('-').append(Locale.getDefault().getCountry()).toString()
		        .toLowerCase(Locale.getDefault());

		ConnectionAddOnsParams = "lang=" + AppLang + "&screen_size="
		        + XDevice.getInstance().getScreenSize() + "&platform="
		        + XDevice.getInstance().getOsName() + "&appcode=" + AppCode;
	}

	/**
	 * * 设备属性.
	 */
	public void loadDeviceInfo() {
		XDevice device = XDevice.getInstance();
		device.loadDeviceInfo(mContext);
		DeviceId = device.getDeviceId();

		AppLang = new StringBuilder(8).append(Locale.getDefault().getLanguage())
		        .append('-').append(Locale.getDefault().getCountry()).toString()
		        .toLowerCase(Locale.getDefault());

		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			AppVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the version falls back to "1.0".
			AppVersion = "1.0";
			XLog.getLog().error("XConfig loadDeviceInfo get app version error: ", e);
		}

		// 服务端接口版本号.
		int version = Res.string.code_version;
		// A resource id of 0 means no server interface version is configured.
		if (version != 0) {
			CodeVersion = mContext.getString(version);
		} else {
			CodeVersion = null;
		}
	}

	/**
	 * 应用程序私有的存储目录.
	 * 
	 * @return path
	 */
	public String getPrivateStorePath() {
		// The path has the form filesDir/AppCode/[Group/] and always ends with a separator. It is
		// cached until loadConfig or clear runs.
		if (privateStorePath == null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append(mContext.getFilesDir().getPath()).append(File.separator);
			sb.append(AppCode).append(File.separator);
			if (Group != null) {
				sb.append(Group).append(File.separator);
			}

			privateStorePath = sb.toString();
		}

		return privateStorePath;
	}

	protected boolean mCacheInCard = false;

	/**
	 * 获取缓存目录(自动创建).
	 * 
	 * @return path
	 */
	public String getCachePath() {
		if (cachePath == null) {
			StringBuilder sb = new StringBuilder(256);
			boolean noCacheInCard = true;
			File sd = Environment.getExternalStorageDirectory();
			XLog.getLog().info(Environment.getExternalStorageState());
			// When external storage is mounted, the cache lives in a fixed vendor folder plus
			// AppCode on that storage. Otherwise it is the app's cache directory, without AppCode.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& sd != null && sd.exists()) {
				noCacheInCard = false;
				sb.append(sd.getAbsolutePath()).append(File.separator).append("examplevendor")
						.append(File.separator).append(AppCode);
			}
			if (noCacheInCard) {
				// mCacheInCard records which of the two locations was chosen.
				mCacheInCard = false;
				sb.append(mContext.getCacheDir().getPath());
			} else {
				mCacheInCard = true;
			}

			if (Group != null) {
				sb.append(File.separator).append(Group);
			}

			// The directory is created before the trailing separator is appended.
			File f = new File(sb.toString());
			if (!f.exists()) {
				f.mkdirs();
			}

			sb.append(File.separator);
			cachePath = sb.toString();
			XLog.getLog().info("Cache in: " + cachePath);
		}

		return cachePath;
	}

	/**
	 * 缓存基础URL("file://"+getCachePath()).
	 * 
	 * @return path
	 */
	public String getCacheBaseUrl() {
		if (cacheBaseUrl == null) {
			cacheBaseUrl = "file://" + getCachePath();
		}

		return cacheBaseUrl;
	}

	/**
	 * 获取将目录转换成相对目录(文件所在的目录).
	 * 
	 * @param path
	 *            文件目录
	 * @return 相对目录
	 */
	public String getCacheRelativePath(String path) {
		String prefix = getPrivateStorePath();
		// Only the private store prefix is stripped; any other path is returned unchanged.
		if (path.startsWith(prefix)) {
			path = path.substring(prefix.length());
		}

		return path;
	}

	/**
	 * SharedPreferences.
	 * 
	 * @return SharedPreferences
	 */
	public SharedPreferences getPreferences() {

		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * 保存配置.
	 * 
	 * @param key
	 *            KEY
	 * @param value
	 *            VALUE
	 */
	public void saveConfig(String key, String value) {
		// Writes the whole config map to the file, not just the given pair.
		save(false);
	}

	/**
	 * 加载所有配置.
	 */
	public void load() {
		XFileStore store = new XFileStore("xconfig.ini");
		store.loadFromFile(mConfigs);
	}

	protected XHttpParams mHttpParams = null;

	/**
	 * 保存到文件.
	 */
	public void save() {
		save(true);

		// Clears the cached HTTP parameters so the next getHttpParams call rebuilds them from the
		// current config.
		mHttpParams = null;
	}

	/**
	 * 保存到文件.
	 * 
	 * @param handle
	 *            保存标记(未使用)
	 */
	public void save(boolean handle) {
		XFileStore store = new XFileStore("xconfig.ini");
		store.saveToFile(mConfigs);
	}

	/**
	 * 清除内存中的所有设置.
	 */
	public void clear() {
		Group = null;
		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;
		mConfigs.clear();

		// In single-sign-on mode the credentials survive a clear.
		if (!singleSignOn) {
			
			userName = null;
			userPass = null;
			userToken = null;
			xwToken = null;
		}
	}

	/**
	 * 获取字符串配置.
	 * 
	 * @param key
	 *            键
	 * @return 值
	 */
	public String getStrConfig(String key) {

		return mConfigs.get(key);
	}

	/**
	 * 获取整数配置.
	 * 
	 * @param key
	 *            键
	 * @param defVal
	 *            默认值
	 * @return 值
	 */
	public int getIntConfig(String key, int defVal) {
		String value = mConfigs.get(key);
		if (!(value == null || value.length() <= 0)) {
			// A value that is not an integer throws NumberFormatException instead of returning
			// defVal.
			defVal = Integer.parseInt(value);
		}

		return defVal;
	}

	/**
	 * 设置配置.
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @return 成功与否
	 */
	public boolean setConfig(String key, String value) {
		if (value == null) {
			// A null value removes the key, and the whole map is then written to the file.
			mConfigs.remove(key);
		} else {
			mConfigs.put(key, value);
		}
		saveConfig(key, value);

		return true;
	}

	/**
	 * 设置配置.
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 * @return 成功与否
	 */
	public boolean setConfig(String key, int value) {
		String strValue = String.valueOf(value);
		mConfigs.put(key, strValue);
		saveConfig(key, strValue);

		return true;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
		this.basicAuth = null;
	}

	public String getUserPass() {
		return userPass;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
		this.basicAuth = null;
	}

	public String getUserToken() {
		
		return userToken;
	}

	public void setUserToken(String userToken) {
		// Called first because setXWtoken(null) clears the token, its expiry and the
		// single-sign-on flag.
		setXWtoken(null);
		
		this.userToken = userToken;
		
		mHttpParams = null;
	}

	public String getXWtoken() {
		
		return xwToken;
	}

	public void setXWtoken(String xwToken) {
		// All token state is reset before parsing, so null or an empty string simply logs the user
		// out of single sign-on.
		xwTokenExpireTime = 0l;
		this.xwToken = null;
		singleSignOn = false;
		
		if (xwToken == null || xwToken.length() <= 0) {
			return;
		}
		
		// The token is treated as single sign-on only when no user token exists yet.
		if (userToken == null || userToken.length() <= 0) {
			
			singleSignOn = true;
		}
		
		StringBuilder sb = new StringBuilder(256);
		StringTokenizer st = new StringTokenizer(xwToken, "&");
		String tmpStr;
		int pos;
		while (st.hasMoreTokens()) {
			tmpStr = st.nextToken();
			pos = tmpStr.lastIndexOf('=');
			
			// Parts without '=' or with an empty value are dropped. The split uses the last '='.
			if (pos >= 0 && pos + 1 < tmpStr.length()) {
				
				if (tmpStr.startsWith("tokenexpired=")) {
					// 过期时间提前10秒.
					long t = Long.parseLong(tmpStr.substring(pos+1));
					if (t > 0l) {
						
						// A relative lifetime is turned into an absolute time 10 seconds early.
						// For example, 3600 at a clock of 1,000,000 ms gives 4,590,000 ms, stored
						// back as XWtokenExpired=4590 seconds.
						xwTokenExpireTime = (t-10)*1000 + System.currentTimeMillis();
						
						if (sb.length() > 0) {
							sb.append("&");
						}
						sb.append("XWtokenExpired=" + (xwTokenExpireTime/1000));
					}
				} else if (tmpStr.startsWith("XWtokenExpired=")) {
					// An already absolute expiry in seconds is converted to milliseconds and kept
					// as it is.
					xwTokenExpireTime = Long.parseLong(tmpStr.substring(15)) * 1000;
					
					if (sb.length() > 0) {
						sb.append("&");
					}
					sb.append(tmpStr);

				} else {
					if (sb.length() > 0) {
						sb.append("&");
					}
					sb.append(tmpStr);
					
					if (singleSignOn) {
						if (tmpStr.startsWith("XWtoken=")) {
							
							// In single-sign-on mode, the token and account name carried in the
							// string become the user token and the user name.
							userToken = tmpStr.substring(8);
						} else if (tmpStr.startsWith("login_Account=")) {
							// 记录username.
							setUserName(tmpStr.substring(14));
						}
					}
					if (tmpStr.startsWith("user_type=")) {

						// 记录用户类型.
						setConfig("login_user_type", tmpStr.substring(10));
					}
				}
			}
		}
		
		this.xwToken = sb.toString();
		XLog.getLog().debug("XWtoken set, length: " + sb.length());
	}
	
	public boolean isXWtokenExpired() {
		// An expiry of 0 means the token is treated as never expiring.
		if (xwTokenExpireTime > 0) {
			
			long delta = xwTokenExpireTime - System.currentTimeMillis();
			if (delta < 1l) {
				
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSingleSignOn() {
		return singleSignOn;
	}

	public String getAppId() {
		String appId = getStrConfig("appid");
		// A missing appid, or one only a single character long, falls back to the group name.
		if (appId == null || appId.length() <= 1) {

			appId = getGroup();
		}

		return appId;
	}
	
	public void resetAppId() {
		setConfig("appid", null);
		
		mHttpParams = null;
	}
	
	public XHttpParams getHttpParams() {
		if (mHttpParams == null) {

			mHttpParams = new XHttpParams();
			mHttpParams.init(getContext());
			// The request is signed with the app id and the configured passcode.
			mHttpParams.setSign(getAppId(), getStrConfig("passcode"));

			if (getUserToken() != null) {

				mHttpParams.setUsertoken(null, getUserToken());
			} else {
				mHttpParams.setUsertoken(null, null);
			}

			mHttpParams.setUrlAddOnsParams(this.ConnectionAddOnsParams);
		}

		return mHttpParams;
	}
}
