/*
 * Owns the app's single data service: it loads configuration, prepares a local store with four
 * tables, and hands update and caching work to a data thread and a cache thread. open() must run
 * before the update and cache methods, because the two threads are only created there and close()
 * stops and drops them. Channels, forms and the advert are read lazily from the store and cached
 * in fields until closeSession or reloadData clears them. syncConfig decides between a full
 * network update and the stored data, and starts queued book downloads when the service is online.
 */
package com.lorrazo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XPSService extends XDataService
{
	private static XPSService instance=null;
	
	/**
	 * Lazily creates the singleton and also stores it in the inherited mInstance field, so
	 * base-class code that reads mInstance sees this same object.
	 */
	public static XPSService getInstance(){
        if(null==instance){
            instance=new XPSService();
            mInstance = instance;
        }
        return instance;
    }
    
	XPSConfig config;
	private boolean opened = false;
	private boolean firstUse;
	
	ArrayList<XPSChannel> topChannels;
	private XPSChannel homeChannel;
	private XPSChannel settingChannel;
	private XPSAdvert advert;
	private XDataArray<XPSForm> forms;
	private int favoritesChannelId;
	
	private XPSDataThread dataThread;
	private XPSDataCacheThread dataCacheThread;
	private XAttributeSet tmpAttributes;
	
	@Override
	public XPSConfig getConfig()
	{
		return config;
	}
	
	public boolean isOpened()
	{
		return opened;
	}
	
	public boolean isFirstUse()
	{
		return firstUse;
	}
	
	@Override
    public void init(Context context)
    {
		super.init(context);
        // The config must exist before loadDeviceInfo and initGlobal run, since both are reached
        // through getConfig(), which returns this field.
        config = new XPSConfig(context);
        mConfig = config;
        getConfig().loadDeviceInfo();
        getConfig().initGlobal();
    }
	
	public void initToLogin()
	{		
		getConfig().initGlobal();
		getConfig().loadConfig(getContext().getResources().getString(Res.string.app_code), getConfig().getGroup());
	}
	
	private void initStore(Context context, String theGroup)
	{
		// firstUse is cleared here and set again only if the tables below are created, so it is
		// true only for a store built during this call.
		firstUse = false;
		getConfig().initGlobal();
		getConfig().loadConfig(context.getResources().getString(Res.string.app_code), theGroup);
		getStore().init(getConfig().getPrivateStorePath());
		
		// With no store on disk, the cache is cleared and the bundled offline data is installed
		// before the checks below run.
		if(!getStore().exists()){
			clearCache();
			installOfflineData();
		}
		// When opening an existing store returns 65541, the store and the cache are both cleared.
		if(getStore().exists() && 65541 == getStore().open(11)){
			getStore().clear();
			clearCache();
		}
		//create new store
		if(!getStore().exists()){
			firstUse = true;
			ArrayList<String> sqls = new ArrayList<String>(2);
			sqls.add("CREATE TABLE xpschannel (dataid INTEGER PRIMARY KEY, parentid INTEGER, dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, uitype INTEGER, uiskin TEXT, uitemplate TEXT, uiparams TEXT, sourcetype INTEGER, contenttype INTEGER, icontype INTEGER, forbidenter INTEGER, bannerlink TEXT, commenturl TEXT, issecret INTEGER, supportpages INTEGER, iswithsearch INTEGER, interval INTEGER, area INTEGER, childcount INTEGER, unreadcount INTEGER, lastdate TEXT, datatime TEXT, updatetime TEXT, contentview TEXT)");
        	sqls.add("CREATE TABLE xpsarticle (dataid INTEGER PRIMARY KEY, parentid INTEGER, dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, description TEXT,author TEXT, medialink TEXT, updateid TEXT, mediaprops TEXT)");

        	sqls.add("CREATE TABLE xpsadvert (dataid INTEGER PRIMARY KEY, parentid INTEGER, dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, type INTEGER)");
        	sqls.add("CREATE TABLE xpsbook (dataid INTEGER PRIMARY KEY, parentid INTEGER, dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, path TEXT, updatetime TEXT, format TEXT, isziped INTEGER, file TEXT, downloadflag INTEGER, sourceflag INTEGER)");
        	// The same value 11 is passed to create here and to open below.
        	getStore().create(11, sqls);
		}
		
	      getStore().open(11);
	}
	
	/**
	 * Builds the channel lists from the store on first use and returns the cached list after that.
	 * If the store holds no channels it returns null and leaves topChannels null, so the next call
	 * tries again.
	 */
	public List<XPSChannel> getTopChannels()
	{
		if(null == topChannels)
		{
			XDataArray<IXData> _t_arr = new XDataArray<IXData>(8);
			getStore().loadDatas(XPSChannel.class, 1, _t_arr);
			if(_t_arr.size() <= 0) return null;
			_t_arr.sortBySeq();
			homeChannel = null;
			topChannels = new ArrayList<XPSChannel>(8);
			XUiSkin apps = getConfig().getUiSkin("Global/SettingProperty");
			// When the skin flag showFavoriteChannel is set, channels with sourceType 15 are left
			// out of the returned list.
			boolean tmp_fav = null!=apps && apps.getBoolean("showFavoriteChannel", false);
			for(IXData data: _t_arr)
			{
				XPSChannel channel = (XPSChannel)data;
				// A channel with sourceType 14 becomes the advert and never enters the list.
				if(14 == ((XPSChannel)data).sourceType){
					advert = new XPSAdvert();
					advert.setChannel(channel);
					continue;
				}
				if("home".equals(data.getGuid()))
				{
					homeChannel = channel;
				}
				else if(10 == ((XPSChannel)data).uiType)
				{
					settingChannel = channel;
					XUiSkin commonSkin = this.getConfig().getUiSkin("Global/CommonProperty");
					// The setting channel is listed only when no CommonProperty skin exists or its
					// settingButtonPlace is 0. It is still kept in settingChannel in either case.
					if(null==commonSkin || 0==commonSkin.getInt("settingButtonPlace", 0))
						topChannels.add(channel);
				}
				else 
				{
					if(tmp_fav && (15==((XPSChannel)data).sourceType))
					{	}
					else if(0==((XPSChannel)data).isSecret) topChannels.add((XPSChannel)data);
				}
			}
		}
		
		return topChannels;
	}
	
	public XPSAdvert getAdvert()
	{
		// getTopChannels rebuilds only while topChannels is null, so if no advert channel was
		// found on an earlier load, this still returns null.
		if(null == advert) getTopChannels();
		return advert;
	}
	
	public XPSChannel getHomeChannel(){
		if(null == homeChannel) getTopChannels();
		return homeChannel;
	}
	
	public XPSChannel getSettingChannel(){
		if(null == settingChannel) getTopChannels();
		return settingChannel;
	}
	
	public void open()
	{
		XLog.getLog().debug("XPSService open ...");
		String app = getConfig().getGroup();
		
		// Reopening closes the current session first with relogin true, which keeps the log file
		// open.
		if(opened) closeSession(true);
		
		opened = true;
		tmpAttributes = new XAttributeSet(8);
		initStore(getContext(), app);
		
		if(null == dataThread) dataThread = new XPSDataThread();
		if(null == dataCacheThread) dataCacheThread = new XPSDataCacheThread();
		
		XPSStat.setUrl(getConfig().getStrConfig("url-statistics"));
		XPSStat.setSignKey(app);
		XPSStat.setSignPass(getConfig().getStrConfig("passcode"));
		XPSStat.setAppDesc(getConfig().getCity());
		XPSStat.onAppBegin(getContext());
		
		XPSMediaCacheMgr.getInstance().clear();
	}
	
	/**
	 * Picks the update mode and trace: a changed user clears data times and forces mode 3. Mode 1
	 * with sync on startup disabled drops to 2, and mode 2 with no stored channels rises to 3. For
	 * example, 1 with sync off and an empty store ends as 3 and runs a full update. Mode 2 with
	 * channels present reports success at once and marks the service offline.
	 */
	public void syncConfig(int updateMode, final XPSDataListener listener)
	{
		if(null!=forms) forms = null;
		
		if(getConfig().isUserChanged()) { clearDataTimes(); updateMode = 3; }
		if(1 == updateMode && !getConfig().isSyncOnStartup()) 
			updateMode = 2;
		if(2 == updateMode && null == getTopChannels()) 
			updateMode =  3;
		if(1 == updateMode || 3 == updateMode
				|| !getStore().exists())
		{
			if(null!=dataThread)
			{
				XPSGroup group = new XPSGroup();
				// A group update with flag 64 is the same request that update(true) sends.
				group.setUpdateFlag(64);
				dataThread.updateData(group, listener);
				getConfig().setLastUser(getConfig().getUserName());
			}
			else
				listener.dataDidFail(new XException(77824, "Init failed!"));
			setOnline(true);
		}
		else
		{
			setOnline(false);
			listener.dataDidFinish(0);
		}
		
		//download background
		if(isOnline())
		{
			// Pending book downloads are queued only when this sync went online.
			List<XPSBook> books = XPSBook.getDownloads();
			if(null!=books && books.size()>0)
			{
				XPSDownloader.getInstance().setWaitStart(true);
				XPSDownloader.getInstance().addTasks(books);
			}
		}
	}
	
	public void close()
	{
		closeSession(false);
	}
	
	/**
	 * Resets every cached channel, form and attribute so the next open or access reloads from the
	 * store, then stops the worker threads and downloader before closing the store and clearing
	 * the config.
	 */
	private void closeSession(boolean relogin)
	{
		XLog.getLog().debug("XPSService close..." + relogin);
		opened = false;
		topChannels = null;
		forms = null;
		advert = null;
		homeChannel = null;
		settingChannel = null;
		favoritesChannelId = 0;
		
		tmpAttributes = null;
		
		stopUpdate();
		XPSDownloader.getInstance().stopThread();
		XPSMediaCacheMgr.getInstance().reset();

		XPSStat.onDataAllEnd();
		XPSStat.onAppEnd(getContext());
		if(null != mStore) mStore.close();
		if(null != config) config.clear();
		// Only a final close shuts the log file; a reopen keeps writing to it.
		if(!relogin) XLog.getLog().closeFile();
	}
	
	/**
	 * Forms are the channels the store returns for the value 20, each wrapped in an XPSForm.
	 */
	private void loadForms(){
		forms = new XDataArray<XPSForm>();
		XDataArray<IXData> _t_arr = new XDataArray<IXData>();
		getStore().loadDatas(XPSChannel.class, 20, _t_arr);
		for(IXData data: _t_arr)
		{
			forms.add(new XPSForm((XPSChannel)data));
		}
		_t_arr.clear();
	}
	
	/**
	 * Returns the first form for the area, or null if none matches.
	 */
	public XPSForm getForm(int area)
	{
		if(null==forms) loadForms();
		for(XPSForm form: forms)
		{
			if(area==form.area) return form;
		}
		return null;
	}
	
	public XPSForm getForm(String guid)
	{
		if(null!=guid)
		{
			if(null==forms) loadForms();
			for(XPSForm form: forms)
			{
				if(guid.equals(form.guid)) return form;
			}
		}
		return null;
	}
	
	public List<XPSForm> getForms(int area)
	{
		if(null==forms) loadForms();
		ArrayList<XPSForm> ret = new ArrayList<XPSForm>(2);
		for(XPSForm form: forms)
		{
			if(area==form.area) ret.add(form);
		}
		// An empty result is returned as null rather than as an empty list.
		return (ret.size()>0)?ret:null;
	}
	
	public int postForm(XPSChannel data, XPSDataListener listener)
	{
		((XPSForm)data).toPost = true;
		dataThread.updateData(data, listener);
		return 0;
	}
	
	public int updateData(XPSData data, XPSDataListener listener)
	{
		// Relies on open() having created dataThread.
		dataThread.updateData(data, listener);
		return 0;
	}
	
	public void stopUpdate()
	{
		if(null != dataThread) {
			dataThread.stopThread();
			dataThread = null;
		}
		if(null != dataCacheThread){
			dataCacheThread.stopThread();
			dataCacheThread = null;
		}
	}
	
	/**
	 * Only dataType 1 (channels) is handled. The channel is looked up by guid, and a dataId of 0
	 * after loading is treated as not found.
	 */
	public XPSData getData(int dataType, String guid)
	{
		if(1 == dataType){
			XPSChannel data = new XPSChannel(0);
			data.guid = guid;
			getStore().loadData(data);
			if(0 != data.getDataId())
				return data;
		}
		return null;
	}
	
	public void userLogout(boolean clearWholeData)
	{
		getConfig().setUserToken(null);
		getConfig().setUserPass(null);
		getConfig().setLastUser(null);
		getConfig().setAutoLogin(false);
		
		clearDataTimes();
	}
	
	/**
	 * Clears datatime in the store and in any cached top channels, so in-memory copies match the
	 * store.
	 */
	private void clearDataTimes(){
		XPSChannel data = new XPSChannel();
		data.dataTime = null;
		getStore().updateDataFields(data, "datatime", null);
		if(null != topChannels){
			for(XPSChannel channel: topChannels){
				if(null != channel)
					channel.dataTime = null;
			}
		}
	}
	
	
	private Intent homeIntent = null;
	public Intent getHomeIntent(){return this.homeIntent;}
	public void setHomeIntent(Intent homeIntent){this.homeIntent = homeIntent;}
	
	public synchronized XPSDataCacheThread getDataCacheThread(){
		return dataCacheThread;
	}
	
	public void cacheDataIcon(XPSData data, XDownloadListener listener)
	{
		if(null != data)
			getDataCacheThread().cacheDataIcon(data, listener);
	}
	
	public void cacheDataIcons(List<IXData> datas, XDownloadListener listener)
	{
		if(null != datas && datas.size()>0)
			getDataCacheThread().cacheDataIcons(datas, listener);
	}
	
	public void cancelCacheListener(XDownloadListener listener){
		if(null != dataCacheThread)
			dataCacheThread.cancelCacheListener(listener);
	}
	
	/**
	 * Runs an update through the data thread. The all flag adds update flag 64, and the results go
	 * to an UpdateListener bound to this service.
	 */
	public void update(boolean all)
	{
		XPSGroup group = new XPSGroup();
		if(all) group.setUpdateFlag(64);
		UpdateListener listener = new UpdateListener(this);
		dataThread.updateData(group, listener);
	}
	
	/**
	 * Clears every lazily loaded field and rebuilds the channel list at once. The forms and
	 * favorites id are reloaded on their next access.
	 */
	public void reloadData()
	{
		homeChannel = null;
		settingChannel = null;
		advert = null;
		forms = null;
		topChannels = null;
		favoritesChannelId = 0;
		getTopChannels();
		
		getConfig().reloadUIConfig();
	}
	
	private BroadcastReceiver appReceiver;
	public BroadcastReceiver getAppReceiver(){ return appReceiver; }
	public void setAppReceiver(BroadcastReceiver receiver){ this.appReceiver = receiver; }
	
	ServiceListener listener = new InitListener(this);
	
	//load config from the installed offline data
	@Override
	public boolean installOfflineData()
	{
		// Runs only when the base install succeeds. A missing index.xml is ignored, and the stored
		// config is left unchanged.
		boolean ret = super.installOfflineData();
		if(ret)
		{
			XPSXmlParser parser = new XPSXmlParser();
			HashMap<String, Object> config = new HashMap<String, Object>(16);
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(getConfig().getCachePath()+"index.xml");
			}catch(FileNotFoundException e){
				
			}
			if(null!=fis && parser.parseConfig(fis, config, null))
			{
				getConfig().setConfigs(config);
				ArrayList<HashMap<String, String>> files = getConfig().getUIFiles();
				XPSUIFile xuf = new XPSUIFile();
				// A single XPSUIFile is reused for each map: its props are replaced and then
				// marked offline.
				for(HashMap<String, String> map : files)
				{
					xuf.setProps(map);
					xuf.useOffline();
				}
				getConfig().saveUIFiles();
			}
			
			if(null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					
				}
			}
		}
		return ret;
	}
	
	/**
	 * 0 means not yet looked up. If no channel with sourcetype 15 exists, the id stays 0 and the
	 * query runs again on each call.
	 */
	public int getFavoritesChannelId() {
		if(favoritesChannelId==0){
			XPSChannel data = new XPSChannel(0);
			getInstance().getStore().loadData(data, "dataid", "sourcetype=15");
			favoritesChannelId = data.getDataId();
		}
		return favoritesChannelId;
	}
	
	public XAttributeSet getTmpAttributes(){
		return tmpAttributes;
	}
}
