/*
 * Keeps the app's settings on top of XConfig's string map: defaults come from the bundled
 * XPS_default.xml asset, login state lives in xps.ini in the app files directory, UI file entries
 * are serialized to uifiles.xml under the cache path, and the skin is parsed on first use from
 * skin/skin.xml. initGlobal must run first: it clears, loads the defaults through setConfigs, then
 * overlays the saved values. setAutoLogin and setLastUser rewrite xps.ini at once through
 * saveValues. The upgrade checks compare dotted version strings numerically, one field at a time.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class XPSConfig extends XConfig {

	/**
	 * getDownloadImage's default of 0 equals DOWNLOAD_ANY.
	 */
	public final static int DOWNLOAD_ANY = 0;
	public final static int DOWNLOAD_WIFI = 1;
	public final static int DOWNLOAD_NO = 2;
	
	/**
	 * Each entry is a property map found by its "name" key; it stays null until read from
	 * uifiles.xml or replaced by mergeUIFiles.
	 */
	private ArrayList<HashMap<String, String>> uiFiles;	
	/**
	 * Parsed on the first getUiSkin call; reloadUIConfig sets it to null so the next call parses
	 * it again.
	 */
	private XUiSkin uiSkin;
	
	
	public XPSConfig(Context context){
		super(context);
	}
	
	public String getApplyUrl(){
		return mConfigs.get("url-apply");
	}
	
	public String getAboutusUrl(){
		return mConfigs.get("url-aboutus");
	}
	
	public String getAboutxpsUrl(){
		return mConfigs.get("url-aboutxps");
	}
	
	public String getUpgradeUrl(){
		return mConfigs.get("url-upgrade");
	}
	
	/**
	 * Any nonzero upgradetype counts here, while needUpgradeApp forces an upgrade only for type 2.
	 */
	public boolean hasUpgrade(){
		int type = getIntConfig("upgradetype", 0);
		return type != 0 &&  isAppUpgradeNeeded();		
	}
	
	public String getUpgradePrompt(){
		return getStrConfig("upgradeprompt");
	}
	
	// 0: 支持所有的用户； 1: 不支持self register/quota的用户
	public int getLoginType(){
		return getIntConfig("logintype", 0);
	}
	
	// reg: 表示自注册 ; reg_email: 使用邮箱进行注册 
	public String getLoginForm(){
		return getStrConfig("loginform");
	}

	
	// group as User Id or not
	private boolean groupCustom = false;
	private boolean autoLogin;
	private ArrayList<String> accountList;
	private String lastUser;
	
	public boolean isGroupCustom(){
		return groupCustom;
	}
	
	public void setAutoLogin(boolean autoLogin){
		this.autoLogin = autoLogin;
		saveValues();
	}
	public boolean isAutoLogin(){
		return this.autoLogin;
	}
	
	public ArrayList<String> getAccountList(){
		return accountList;
	}
	
	/**
	 * Empty strings count as null, and lastUser itself is rewritten to null. Two nulls give false
	 * through the reference check; one null, or two different names, give true.
	 */
	public boolean isUserChanged(){
		String username = getUserName();
		if (username != null && username.length() <= 0){
			username = null;
		}
		if (lastUser != null && lastUser.length() <= 0){
			lastUser = null;
		}
		
		return username != lastUser && (username == null || lastUser == null || 
			!username.equals(lastUser)); 
	}
	
	/**
	 * An empty name is stored as null, and the change is written to xps.ini at once.
	 */
	public void setLastUser(String username){
		if (username != null && username.length() <= 0){
			lastUser = null;
		}else{
			lastUser = username;
		}
		saveValues();
	}
	
	/**
	 * Later calls return true without reloading until clear() resets the flag. The flag is set
	 * before the asset is read, so after a failed read a second call also returns true.
	 */
	public boolean initGlobal(){
		if (!globalInitialized){
			globalInitialized = true;
		}else{
			return true;
		}
		
		clear();
		// Reset before loading so a missing autologin key in xps.ini leaves auto-login off.
		autoLogin = false;
		
		XPSXmlParser parser = new XPSXmlParser();
		AssetManager am = mContext.getAssets();
		try{
			HashMap<String, Object> mapConfigs = new HashMap<String, Object>(8);
			parser.parseConfig(am.open("XPS_default.xml"), mapConfigs, null);
			setConfigs(mapConfigs);
		}catch(IOException e){
			XLog.getLog().error("XPS_default.xml" + " error: ", e);
			return false;
		}

		// get default group
		String group = getGroup();
		if (group != null && group.length() > 0){
			groupCustom = true;
		}
		
		loadSavedValues();
		// loadSavedValues may have replaced the group with the saved one; setting it again makes
		// the default group win.
		if (groupCustom){
			setGroup(group);
		}
		
		return true;
	}

	private boolean globalInitialized;
	/**
	 * A fixed group never asks for input; otherwise input is needed when no group is set or
	 * auto-login is off.
	 */
	public boolean needInputGroup(){
		boolean needInput = false;
		
		if (!groupCustom){
			String group = getGroup();
			if (group == null || group.length() <= 0 ||
					!isAutoLogin()){
				needInput = true;
			}
		}
		
		return needInput;
	}
	
	/**
	 * True when AppVersion is lower than the "version" config. For example, "1.2" against "1.10"
	 * compares 1=1, then 2<10, giving true; "1.2" against "1.2.1" runs out of upgrade fields,
	 * giving true. A field that isn't a number makes Integer.valueOf throw NumberFormatException.
	 */
	private boolean isAppUpgradeNeeded(){
		String appUpgradeVersion = AppVersion;
		String appCurVersion = getStrConfig("version");
		if (appUpgradeVersion ==null || appCurVersion == null || appUpgradeVersion.length() <= 0
				|| appCurVersion.length() <= 0)
		{
			return false;
		}
		
		String[] strUpgrade = appUpgradeVersion.split("\\.");
		String[] strCur = appCurVersion.split("\\.");
		for (int i = 0; i < strCur.length; ++i){
			if (strUpgrade.length <= i){
				return true;
			}
			int uv = Integer.valueOf(strUpgrade[i]);
			int cv = Integer.valueOf(strCur[i]);
			if (uv < cv){
				return true;
			}else if (uv > cv){
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Same comparison as isAppUpgradeNeeded, between CodeVersion and the "codeversion" config.
	 */
	private boolean isCodeUpgradeNeeded(){
		String appUpgradeVersion = CodeVersion;
		String appCurVersion = getStrConfig("codeversion");
		if (appUpgradeVersion ==null || appCurVersion == null || appUpgradeVersion.length() <= 0
				|| appCurVersion.length() <= 0)
		{
			return false;
		}
		
		String[] strUpgrade = appUpgradeVersion.split("\\.");
		String[] strCur = appCurVersion.split("\\.");
		for (int i = 0; i < strCur.length; ++i){
			if (strUpgrade.length <= i){
				return true;
			}
			int uv = Integer.valueOf(strUpgrade[i]);
			int cv = Integer.valueOf(strCur[i]);
			if (uv < cv){
				return true;
			}else if (uv > cv){
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * A code-version upgrade always forces one; otherwise only upgradetype 2 with a newer app
	 * version does.
	 */
	public boolean needUpgradeApp(){
		if (isCodeUpgradeNeeded()){
			return true;
		}else{
			int type = getIntConfig("upgradetype", 0);
			return (type == 2 && isAppUpgradeNeeded());
		}
	}

	/**
	 * "ui-files" must hold a list of maps and is merged after the loop. "group" goes through
	 * setGroup. Every other value is cast to String, so a value of any other type throws
	 * ClassCastException. A null map returns false.
	 */
	public boolean setConfigs(HashMap<String, Object> configs){
		if (configs != null){
			XLog.getLog().debug("set configs size: " + configs.size());
			ArrayList<HashMap<String, String>> listUIFiles = null;
			for (String name : configs.keySet()){
				Object val = configs.get(name);
				
				if ("ui-files".equals(name)){
					listUIFiles = (ArrayList<HashMap<String, String>>)val;
					continue;
				}else if ("group".equals(name)){
					setGroup((String)val);
					continue;
				}
				
				mConfigs.put(name, (String)val);
			}
			
			if (listUIFiles != null){
				mergeUIFiles(listUIFiles);
			}
			// Runs after the loop so a starttype in this same batch counts; an absent starttype
			// reads as -1, which drops startfile.
			if (getStartType() <= 0){
				mConfigs.remove("startfile");
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Old entries, read from disk through getUIFiles if needed, are matched to the new list by
	 * name. A match keeps the old object, updated with the new properties. Old entries missing
	 * from the new list are dropped, and the caller's list is emptied. Nothing is written to disk;
	 * saveUIFiles does that.
	 */
	private void mergeUIFiles(ArrayList<HashMap<String, String>> listUIFiles){
		if (listUIFiles != null){
			HashMap<String, XPSUIFile> uiFileMap = null;
			if (getUIFiles() != null && uiFiles.size() > 0){
				uiFileMap = new HashMap<String, XPSUIFile>(uiFiles.size());				
				for (HashMap<String, String> uiFile : uiFiles){
					XPSUIFile xf = new XPSUIFile();
					xf.setProps(uiFile);
					uiFileMap.put(uiFile.get("name"), xf);
				}
			}

			uiFiles = null;
			
			if (listUIFiles != null){
				uiFiles = new ArrayList<HashMap<String, String>>(listUIFiles.size());
				for (HashMap<String, String> uiFile : listUIFiles){
					String fileName = uiFile.get("name");
					if (uiFileMap != null && uiFileMap.containsKey(fileName)){
						XPSUIFile xf = uiFileMap.get(fileName);
						// update xpsfile
						xf.updateProps(uiFile);
						uiFile = xf.getProps();
					}
					
					uiFiles.add(uiFile);
				}
				listUIFiles.clear();
			}
			
			if (uiFileMap != null){
				uiFileMap.clear();
			}
		}
	}
	
	
	/**
	 * A map holding only "group" still counts as empty.
	 */
	protected boolean isEmpty(){
		return (mConfigs.isEmpty() || (1 == mConfigs.size() && mConfigs
				.containsKey("group")));
	}

	
	/**
	 * Any exception, such as a missing xps.ini on first run, is ignored and leaves the current
	 * values. Only keys present in the file are applied. StringTokenizer skips empty tokens, so
	 * "a,,b" gives [a, b]. The password is decrypted with the device id as key.
	 */
	private void loadSavedValues(){
		StringBuilder sb = new StringBuilder(256);
		sb.append(mContext.getFilesDir().getPath()).append(File.separator).append("xps.ini");
		
		Properties props = new Properties();
		try{
			props.load(new FileInputStream(sb.toString()));
			if (props.size() > 0){
				if (props.containsKey("group")){
					setGroup(props.getProperty("group"));
				}
				if (props.containsKey("autologin")){
					autoLogin = "true".equalsIgnoreCase(props.getProperty("autologin"));
				}
				if (props.containsKey("accountlist")){
					StringTokenizer st = new StringTokenizer(props.getProperty("accountlist"), ",");
					int cnt = st.countTokens();
					accountList = new ArrayList<String>(cnt);
					while(st.hasMoreTokens()){
						accountList.add(st.nextToken());
					}
				}
				if (props.containsKey("username")){
					setUserName(props.getProperty("username"));
				}
				if (props.containsKey("userpass")){
					setUserPass(XCoder.getInstance().decrypt(XDevice.getInstance().getDeviceIdWithApp(), 
							props.getProperty("userpass")));
				}
				if (props.containsKey("lastuser")){
					lastUser = props.getProperty("lastuser");
				}
			}
		}catch(Exception ex){
		}
	}
	
	/**
	 * Rewrites the whole file. The account list starts with the current entry, which is the user
	 * name when the group is fixed and the group otherwise; other accounts follow without
	 * repeating it. With current "bob" and accountList [alice, bob], the file gets "bob,alice",
	 * while the in-memory list is left as it was.
	 */
	private void saveValues(){
		StringBuilder sb  = new StringBuilder(256);
		Properties props = new Properties();
		props.setProperty("group", getGroup());
		props.setProperty("autologin", String.valueOf(autoLogin));
		String current = groupCustom ?  getUserName() : getGroup();
		if (current != null){
			sb.append(current);
		}
		if (accountList != null){
			for (int i =0; i < accountList.size(); ++i){
				if (!accountList.get(i).equals(current)){
					if (sb.length() > 0){
						sb.append(',');
					}
					sb.append(accountList.get(i));
				}
			}
		}
		props.setProperty("accountlist", sb.toString());
		if (lastUser != null){
			props.setProperty("lastuser", lastUser);
		}
		if (getUserName() != null){
			props.setProperty("username", getUserName());
		}
		// The builder is emptied here and reused for the file path.
		sb.delete(0, sb.length());
		// The password is saved only with auto-login on and a non-empty password, encrypted with
		// the device id; otherwise the key is left out, so the next load sets no password.
		if (autoLogin){
			String result = null;
			String userPass = getUserPass();
			if (userPass != null && userPass.length() > 0){
				result = XCoder.getInstance().encrypt(
						XDevice.getInstance().getDeviceIdWithApp(), getUserPass());
			}
			if (result != null){
				props.setProperty("userpass", result);
			}
		}
		
		sb.append(mContext.getFilesDir().getPath()).append(File.separator).append("xps.ini");
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(sb.toString());
			props.store(fos, null);
			fos.flush();
		}catch(Exception ex){
			XLog.getLog().error("XPSConfig.saveValues", ex);
		}finally{
			if (fos != null){
				try{
					fos.close();
				}catch(IOException ex){}
			}
		}
	}

	/**
	 * Resetting the flag lets the next initGlobal parse the defaults again.
	 */
	@Override
	public void clear() {
		super.clear();
		
		globalInitialized = false;
	}
	
	
	/**
	 * The file is read with Java object serialization despite its .xml name. A missing file or a
	 * failed read leaves uiFiles null, so the next call tries again.
	 */
	public ArrayList<HashMap<String, String>> getUIFiles(){
		if (uiFiles == null){
			String fileName = getCachePath() + "uifiles.xml";
			
			FileInputStream fis = null;
			try{
				File file = new File(fileName);
				if (!file.exists()){
					return uiFiles;
				}
				
				fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				uiFiles = (ArrayList<HashMap<String, String>>)ois.readObject();
				ois.close();
				fis.close();				
			}catch(Exception ex){
				XLog.getLog().error("getUIFiles error:", ex);
			}finally{
				if (fis != null){
					try{
						fis.close();
					}catch(IOException ex){}
				}
			}
		}
		
		return uiFiles;
	}
	
	/**
	 * Writes the current uiFiles, even when it is null, with the same serialization that
	 * getUIFiles reads.
	 */
	public void saveUIFiles(){
		
		String fileName = getCachePath() + "uifiles.xml";
		
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(uiFiles);
			oos.flush();
			oos.close();
			fos.close();
		}catch(Exception ex){
			XLog.getLog().error("saveUIFiles error:", ex);
		}finally{
			if (fos != null){
				try{
					fos.close();
				}catch(IOException ex){}
			}
		}
		
	}
	
	
	//sync on startup
	public boolean isSyncOnStartup(){
		// An absent key means true.
		String strSync = mConfigs.get("sync-on-startup");
		return (strSync == null || strSync.equals("true"));
	}
	public void setSyncOnStartup(boolean isSync){
		if (isSync){
			setConfig("sync-on-startup", "true");
		}else{
			setConfig("sync-on-startup", "false");
		}
	}
	//sync on startup end
	
	
	public int getDownloadImage(){
		// Defaults to 0 when unset.
		return getIntConfig("download-image", 0);
	}
	public void setDownloadImage(int type){
		setConfig("download-image", type);
	}
	
	
	/**
	 * An absent key means true, as with sync-on-startup.
	 */
	public boolean getSortByTime(){
		String strSort = mConfigs.get("sort-by-time");
		return (strSort == null || strSort.equals("true"));
	}
	public void setSortByTime(boolean isSortByTime){
		if (isSortByTime){
			setConfig("sort-by-time", "true");
		}else{
			setConfig("sort-by-time", "false");
		}
	}
	
	
	public String getCity(){
		return getStrConfig("city");
	}
	public void setCity(String city){
		setConfig("city", city);
	}
	
	
	public int getFontSize(){
		// Defaults to 17 when unset.
		return this.getIntConfig("fontsize", 17);
	}
	public void setFontSize(int size){
		setConfig("fontsize", size);
	}
	
	
	/**
	 * A null rootName gives null without parsing. The parsed maps are walked in place, and any
	 * string value that starts with "images/" becomes a path under the skin folder. For example,
	 * "images/bg.png" becomes the cache path plus "skin/images/bg.png".
	 */
	public XUiSkin getUiSkin(String rootName){
		XUiSkin skin = null;
		if (rootName == null){
			return skin;
		}
		if (uiSkin == null){
			String fileName = getCachePath() + "skin/skin.xml";
			HashMap<String, Object> configs = new HashMap<String, Object>(16);
			
			XPSXmlParser parser = new XPSXmlParser();
			parser.parseSkin(fileName, configs);
			
			uiSkin = new XUiSkin(configs);
			
			String path = getCachePath() + "skin/";	
			String strImg = "images/";
			// Works as a stack, so nested maps at any depth are visited without recursion.
			ArrayList cache = new ArrayList(32);
			cache.addAll(configs.values());
			while(cache.size() > 0){
				HashMap config = (HashMap)cache.get(cache.size() -1);
				cache.remove(cache.size() -1);
				
				Set<String> keys = (Set<String>)config.keySet();
				for (String key : keys){
					Object val = config.get(key);
					if (val == null){
						continue;
					}
					if (val instanceof String){
						String strVal = (String)val;
						if (strVal.startsWith(strImg)){
							config.put(key, path + strVal);
						}
					}else if (val instanceof HashMap){
						cache.add((HashMap)val);
					}
				}
			}
			
			XLog.getLog().debug("ui skin: " + uiSkin);
		}
		
		skin = uiSkin.getContainer(rootName);
		
		return skin;
	}
	
	/**
	 * Tries template/name-fileName.version.ui first, then the same name without the version, and
	 * returns null if neither exists. The "-fileName" part is left out when the two names are
	 * equal. For example, "home", "list", 3 tries home-list.3.ui, then home-list.ui.
	 */
	public String getUiTemplateFilePath(String name, String fileName, int version){
		String filePath = null;
		StringBuilder sbPath = new StringBuilder(256);
		sbPath.append(getCachePath()).append("template").append(File.separator);
		
		sbPath.append(name);
		if (!name.equals(fileName)){
			sbPath.append('-').append(fileName);
		}
		// Taken before the version is appended, so this is the unversioned fallback.
		String tempPath = sbPath + ".ui";
		sbPath.append('.').append(version).append(".ui");
		filePath = sbPath.toString();
		File file = new File(filePath);
		if (!file.exists()){
			file = new File(tempPath);
			if (file.exists()){
				filePath = tempPath;
			}else{
				filePath = null;
			}
		}
		
		return filePath;
	}
	
	public void reloadUIConfig(){
		uiSkin = null;
	}
	
	/**
	 * Returns -1 when unset; setConfigs drops startfile for any value of 0 or less.
	 */
	public int getStartType(){
		// 0: no startfile   1: local file
		return getIntConfig("starttype", -1);
	}
	public String getStartFile(){
		return getStrConfig("startfile");
	}
	public void setStartFile(String startFile){
		setConfig("startfile", startFile);
	}
	
}
