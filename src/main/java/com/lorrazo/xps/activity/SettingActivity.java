/*
 * Hosts the settings screen built on the platform's preference framework and keeps its values in
 * step with the shared XPSConfig. On create, config values are copied into the default
 * SharedPreferences, and entries are removed or added depending on skin flags, login type and
 * share targets. After that, a change listener writes each edited value back into the config.
 * Clicks on entries open about pages, forms, share choosers and the favorites channel. Lifecycle,
 * dialog, key and intent handling go to an ActivityDelegate, which exists only once onCreate gets
 * past the service check.
 */
package com.lorrazo.xps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.push.ServiceManager;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareTarget;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.XpsColorIds;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.base.BaseActivityWrapper;
import com.lorrazo.xps.preference.LoginPreference;
import com.lorrazo.xps.preference.XPreference;
import com.lorrazo.xps.preference.XPreferenceCategory;
import com.lorrazo.xps.support.XWIntegration;

import java.util.List;

/**
 * XPS定制版本中包含已实现的登陆页面和设置页面。<br/>
 * 设置页面提供了用户可修改的配置选项。
 */
@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, BaseActivityWrapper {
	/**
	 * Created in onCreate only after the service check passes, so it stays null if the activity
	 * bails out early.
	 */
	ActivityDelegate delegate;
	/**
	 * Holds the previous key code so onKeyDown can tell when the same key is pressed twice in a
	 * row.
	 */
	int lastKeyCode = 0;
    /**
     * Non-null only when the share config has a social target; "share_" entries exist only then,
     * so their click handler can use it directly.
     */
    ShareManager shareManager = null;
    /**
     * When true, finish() broadcasts ACTION_CONFIG_UPDATED; it is set after a login or a forced
     * logout.
     */
    boolean closeOnExit = false;
    /**
     * Holds the skin's redirect link, or null when the skin has none; the "about_login_redirect"
     * entry is removed while this is null.
     */
    String loginRedirectUrl = null;
    boolean openRedirectUrlAfterLogin = false;

	// Turns off auto login, returns to the launch screen and asks other activities to close
	static void logoutAndRelaunch(SettingActivity activity) {
		// Auto login is cleared first so that the relaunched Launch screen does not sign straight
		// back in.
		XPSService.getInstance().getConfig().setAutoLogin(false);
		Intent intent = new Intent(activity, Launch.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		XLog.getLog().debug("Send close broadcast...");
		// The close broadcast goes to other activities listening locally; closeOnExit is then
		// reset so that the finish() below does not also send a config-updated broadcast.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lorrazo.xps.TO_CLOSE"));
		activity.closeOnExit = false;
		activity.finish();
	}

    @Override
    public ActivityDelegate getImpl(){
        return delegate;
    }

	@Override
	public boolean onPrepareNavBar() {
		return false;
	}
	/**
	 * Stays null when the service was not opened or no "Global/SettingProperty" skin exists, so
	 * every use checks for null.
	 */
	XUiSkin uiSkin = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean serviceExists = XPSService.getInstance().isOpened();
		XUiSkin uiSkin2 = null;
		if(serviceExists){
			uiSkin2 = XPSService.getInstance().getConfig().getUiSkin("Global/SettingProperty");
			if(uiSkin2 != null){
				// A skin "theme" of 1 picks the dark no-title theme and any other value the light
				// one; with no skin the manifest theme stays. setTheme must run before
				// super.onCreate to take effect.
				if(1==uiSkin2.getInt("theme"))
					setTheme(android.R.style.Theme_Black_NoTitleBar);
				else
					setTheme(android.R.style.Theme_Light_NoTitleBar);
			}
            uiSkin = uiSkin2;
		}
		// The title feature has to be requested before super.onCreate and setContentView, or the
		// window rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Without an opened service there is no config to read, so the screen restarts at Launch
		// and returns before the delegate or any preference is set up.
		if(!serviceExists){
			XLog.getLog().error("Service not opened!");
			super.startActivity(new Intent(this, Launch.class));
			finish();
			return;
		}
		setContentView(R.layout.setting);
		XPSConfig config = XPSService.getInstance().getConfig();
		// Config values are seeded into the default preferences before the XML is inflated, so the
		// preference widgets show the current config. The list values are stored as strings
		// because ListPreference keeps its values as strings.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("login_groupnames", config.getGroup());
		editor.putString("img_download", String.valueOf(config.getDownloadImage()));
		editor.putString("font_size", String.valueOf(config.getFontSize()));
		editor.putBoolean("login_auto", config.isAutoLogin());
		editor.putBoolean("sych_start", config.isSyncOnStartup());
        editor.putBoolean("push_msg", "true".equals(config.getStrConfig("push-enable")));
		// The commit happens before the change listener is registered further down, so this
		// seeding does not echo back into the config.
		editor.commit();

		// load preference from xml
		addPreferencesFromResource(XpsColorIds.colorId);
		
		delegate = new ActivityDelegate(this, null);
		delegate.checkServiceReady();
		delegate.refreshNavBar();

		// With a custom group the nav bar's right button gets no text; otherwise it shows the
		// settings title. Login type 2 later sets the title again in either case.
		if(XPSService.getInstance().getConfig().isGroupCustom()){
			delegate.getNavBar().setRightButton(null, 0);
		}else{
			delegate.getNavBar().setRightButton(getResources().getString(R.string.setting_title), 0);
		}
		delegate.getNavBar().setRightButtonListener(new SettingClickListener(this));

		// For a custom group the "about_han" entry is removed, looking in category 1 first and
		// then category 0. The about_ent title then gets the skin's app name for the current
		// locale.
		if(config.isGroupCustom()){
			XPreferenceCategory category1 = (XPreferenceCategory)getPreferenceScreen().getPreference(1);
			Preference pref = category1.findPreference("about_han");
            if(pref==null) {
                category1 = (XPreferenceCategory) getPreferenceScreen().getPreference(0);
                pref = category1.findPreference("about_han");
            }
            if(pref != null)
				category1.removePreference(pref);

			Preference pref2 = category1.findPreference("about_ent");
            if(pref2==null){
                XPreferenceCategory category2 = (XPreferenceCategory)getPreferenceScreen().getPreference(0);
                pref2 = category2.findPreference("about_ent");
            }
            if(pref2!=null && uiSkin!=null){
                String appTitleName = null;
				String langName = getResources().getConfiguration().locale.getLanguage();
                // For Chinese, a country of "CN" (or a null country) picks appCNName and any other
                // country picks appHKName; for example zh_TW gives appHKName. Other languages use
                // appENName with a leading space.
                if(langName!=null && "zh".equalsIgnoreCase(langName)){
                    langName = getResources().getConfiguration().locale.getCountry();
                    if(langName==null || langName.equalsIgnoreCase("cn")){
                        appTitleName = "appCNName";
                    }else{
                        appTitleName = "appHKName";
                    }
                    appTitleName = uiSkin.getString(appTitleName);
                }else{
					appTitleName = "appENName";
                    appTitleName = " "+ uiSkin.getString(appTitleName);
				}
                // The title is the about_ent_prefix resource followed by the skin's name, and it
                // is left unchanged when the skin has no such value.
                if(appTitleName!=null)pref2.setTitle(getResources().getString(R.string.about_ent_prefix)+appTitleName);
            }
		}

		XAttributeSet xsuiProperty = XPSService.getInstance().getConfig().getUiSkin("Global/SettingProperty");
		// When the skin sets hideDeviceId, the "about_device" entry is removed, searching
		// categories 1 and 0 the same way as above.
		if(null != xsuiProperty && xsuiProperty.getBoolean("hideDeviceId",false)){
			XPreferenceCategory category1 = (XPreferenceCategory)getPreferenceScreen().getPreference(1);
			Preference pref = category1.findPreference("about_device");
            if(pref == null) {
                category1 = (XPreferenceCategory) getPreferenceScreen().getPreference(0);
                pref = category1.findPreference("about_device");
            }
            if(pref != null)
				category1.removePreference(pref);
		}

        // The push entry group is dropped unless "url-push" holds at least 5 characters, so an
        // empty or very short value hides it.
        if(config.getStrConfig("url-push")==null || config.getStrConfig("url-push").length()<5) {
            Preference pref = getPreferenceScreen().findPreference("push_");
            if(pref != null)
                getPreferenceScreen().removePreference(pref);
        }

		// The favorites entry is shown only when the skin explicitly sets showFavoriteChannel to
		// true.
		if(null == xsuiProperty || !xsuiProperty.getBoolean("showFavoriteChannel",false)) {
			Preference pref = getPreferenceScreen().findPreference("favo_");
			if(pref != null)
				getPreferenceScreen().removePreference(pref);
		}

		// Registered only after seeding, so from here on only edits made by the user reach
		// onSharedPreferenceChanged.
		settings.registerOnSharedPreferenceChangeListener(this);
		updateSummaries();

        // The first category is kept only for login type 1, where a LoginPreference keyed by the
        // login form is added to it and category is nulled to protect it. For any other login type
        // it is removed below.
        XPreferenceCategory category = (XPreferenceCategory)getPreferenceScreen().getPreference(0);
		if (1 == XPSService.getInstance().getConfig().getLoginType()) {
            if(category == null){
                category = new XPreferenceCategory(this, null);
                category.setOrderingAsAdded(false);
                category.setOrder(0);
				category.setTitle(R.string.login_category_title);
                getPreferenceScreen().addPreference(category);
            }
            LoginPreference pref = new LoginPreference(this);
            pref.setKey(XPSService.getInstance().getConfig().getLoginForm());
            category.addPreference(pref);
            category = null;
		} else if (2 == XPSService.getInstance().getConfig().getLoginType()) {
			delegate.getNavBar().setRightButton(getResources().getString(R.string.setting_title), 0);
		}
		if(category != null)
			getPreferenceScreen().removePreference(category);

		// A share category is added only when a social target is configured. Each enabled id that
		// yields a client gets an entry keyed "share_" plus the id, summarised as bound or unbound
		// according to isReady().
		ShareManager sm = new ShareManager();
		sm.loadConfig(this);
		if(sm.hasSocialTarget()){
			shareManager = sm;
			List<Integer> ids = shareManager.getEnabledIds();
			XPreferenceCategory cat = new XPreferenceCategory(this,null);
			cat.setOrderingAsAdded(true);
			cat.setTitle(R.string.share_category_title);
			getPreferenceScreen().addPreference(cat);
			for(Integer id:ids){
				ShareTarget st = shareManager.getOrCreateClient(this, id);
				if(st != null){
					XPreference pref = new XPreference(this,null);
					pref.setKey("share_"+id);
					// The Integer id unboxes to the int overload of setTitle, so each share id is
					// also used as a string resource id for the title.
					pref.setTitle(id);
					if(st != null && st.isReady()){
						pref.setSummary(R.string.share_bound);
					}else{
						pref.setSummary(R.string.share_unbound);
					}

					cat.addPreference(pref);
				}
			}
		}

		// With the "x_relogin" extra, a user who already holds a token is logged out, and
		// closeOnExit makes finish() announce the config change.
		if(getIntent().getBooleanExtra("x_relogin", false)){
			//check if logined then logout
			String userToken = config.getXWtoken();
			if(userToken != null && userToken.length() > 0){
				XPSService.getInstance().userLogout(false);
				closeOnExit = true;
			}
		}

		// The redirect entry survives only when the skin supplies a "loginRedirectUrl" longer than
		// one character. Its title then comes from loginRedirectTitle, and
		// openRedirectUrlAfterLogin controls whether onLoginComplete opens it.
		XPreferenceCategory category1 = (XPreferenceCategory)getPreferenceScreen().findPreference("about_");
		Preference loginRedirectPref = category1.findPreference("about_login_redirect");
		if(loginRedirectPref!=null) {
			loginRedirectUrl = null;
			if(uiSkin2 !=null) {
				String url = uiSkin2.getString("loginRedirectUrl");
				if (url != null && url.length() > 1) {
					loginRedirectUrl = url;
					loginRedirectPref.setTitle(uiSkin2.getString("loginRedirectTitle"));
					openRedirectUrlAfterLogin = uiSkin2.getBoolean("openRedirectUrlAfterLogin",false);
				}
			}
			if(loginRedirectUrl == null)
				category1.removePreference(loginRedirectPref);
		}
	}

	@Override
	protected void onPause() {
		delegate.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		delegate.onResume();
		super.onResume();
	}

	@Override
	public void finish() {
		// The delegate can be null here because onCreate may finish before creating it.
		if(delegate != null)delegate.clearDataHash();
		super.finish();
		// The config-updated broadcast is sent after super.finish(), and only when a login or
		// relogin happened during this screen.
		if(closeOnExit){
			Intent intent = new Intent(Res.ACTION_CONFIG_UPDATED);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every started activity's intent passes through the delegate first, once the delegate
		// exists.
		if(delegate != null)delegate.prepareIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The delegate gets the first chance to build a dialog; the framework default is used only
		// when it returns null.
		Dialog dialog = delegate.createDialog(id);
		if(dialog == null)dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(lastKeyCode == keyCode){
			if(KeyEvent.KEYCODE_MENU == keyCode || KeyEvent.KEYCODE_TAB == keyCode){
				XStore.copyFile(XPSService.getInstance().getConfig().getPrivateStorePath()+"x.db", XPSService.getInstance().getConfig().getCachePath()+"x.db");
			}
		}
		lastKeyCode = keyCode;
		// The event reaches the default handling only when the delegate's shouldInterceptBack
		// approves this key code; otherwise false is returned without it.
		return delegate.shouldInterceptBack(keyCode) ? super.onKeyDown(keyCode, event) : false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		XPSConfig config = XPSService.getInstance().getConfig();
		// Each known key is written back into XPSConfig. The list values are parsed from strings,
		// so a "2" stored by a ListPreference becomes the int 2, and a missing value falls back to
		// 0.
		if (key.equals("sych_start")) {
			config.setSyncOnStartup(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("login_auto")) {
			config.setAutoLogin(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("img_download")) {
			config.setDownloadImage(Integer.parseInt(sharedPreferences.getString(key, "0")));
		} else if (key.equals("font_size")) {
			config.setFontSize(Integer.parseInt(sharedPreferences.getString(key, "0")));
        } else if (key.equals("push_msg")) {
            boolean vv = sharedPreferences.getBoolean(key, true);
            XPSConfig cfg = XPSService.getInstance().getConfig();
            // Work is done only when the new switch value differs from the config's "push-enable",
            // so a repeated write of the same value does nothing.
            if(vv!="true".equals(cfg.getStrConfig("push-enable"))) {
                cfg.setConfig("push-enable",vv?"true":"false");
                ServiceManager smgr = new ServiceManager(this);
                if(!vv) {
                    smgr.unregisterApp(cfg.getAppId());
                    // After the app is unregistered, the unbind request runs on a new thread, so
                    // no network call blocks the caller.
                    new Thread(new Runnable() { public void run() { // the unbind goes to the server off the UI thread
                    XConnection xc = new XConnection();
                    // Up to three GET attempts are made, stopping at the first where xc.result is
                    // 0. The "push-id" is cleared after the loop whatever the outcome.
                    for(int i=0;i<3;i++) {
                        final StringBuffer sb = new StringBuffer(256);
                        sb.append(cfg.getStrConfig("url-push-bind"));
                        // Query parameters join with '&' when the bind URL already has a '?' past
                        // its first character, and with '?' otherwise; for example "base?a=1"
                        // becomes "base?a=1&push-close=true&push-username=" followed by the push
                        // id.
                        if(sb.indexOf("?")>0) {
                            sb.append('&');
                        }else
                            sb.append('?');
                        sb.append("push-close=true&push-username=").append(cfg.getStrConfig("push-id"));
                        xc.doGet(sb.toString(), null);
                        if(xc.result == 0) // success
                            break;
                    }
                    cfg.setConfig("push-id","");
                    }}).start();
                }else{
                    // Enabling push points the ServiceManager at "url-push", sets the notification
                    // layout and icon, and registers with the stored push id so that notifications
                    // open PushCallActivity.
                    smgr.disablePublicService();
                    smgr.setConnectUrl(cfg.getStrConfig("url-push"));
                    smgr.setNotificationLayout(R.layout.push_notification);
                    smgr.setNotificationIcon(R.drawable.push_icon);
                    smgr.registerApp(cfg.getAppId(), cfg.getStrConfig("push-id"),PushCallActivity.class);
                }

            }
        }
		// Summaries are refreshed after every change, including keys that none of the branches
		// above handle.
		updateSummaries();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference == null)return super.onPreferenceTreeClick(preferenceScreen, preference);
		String k = preference.getKey();
		// The about pages and the login redirect open as channels with uiType 8 that point at a
		// URL, all launched for a result with request code 1.
		if("about_ent".equals(k)){
			XPSChannel c = new XPSChannel();
			c.uiType = 8;
			c.link = XPSService.getInstance().getConfig().getAboutusUrl();
			XPSDataIntent intent = new XPSDataIntent(this, c);
			intent.launchForResult(this, 1);
		}else if("about_han".equals(k)){
			XPSChannel c = new XPSChannel();
			c.uiType = 8;
			c.link = XPSService.getInstance().getConfig().getAboutxpsUrl();
			XPSDataIntent intent = new XPSDataIntent(this, c);
			intent.launchForResult(this, 1);
		}else if(k.startsWith("form_")){
			// Keys of the form "form_" plus an id look up that form, with the 5-character prefix
			// stripped; an unknown id does nothing.
			XPSForm form = XPSService.getInstance().getForm(k.substring(5));
			if(form != null){
				XPSDataIntent intent = new XPSDataIntent(this, form);
				intent.launchForResult(this, 1);
			}
		}else if(k.startsWith("share_")){
            // Share keys were built as "share_" plus the id, so removing the 6-character prefix
            // gives the id back, e.g. "share_3" gives 3. A tap resets that client and marks the
            // entry unbound.
            Integer id = Integer.valueOf(k.substring(6));
            ShareTarget st = shareManager.getOrCreateClient(this, id);
            if(st != null){
                st.reset();
            }
            preference.setSummary(R.string.share_unbound);
		}
		else if("about_share_sms".equals(k)){
			String tmpStr = XPSService.getInstance().getConfig().getStrConfig("appname");
			String shareUrl = XPSService.getInstance().getConfig().getUpgradeUrl();
			String shareSmsTilte = null;
            if(uiSkin!=null){
                shareSmsTilte = uiSkin.getString("shareSmsTitle");
            }
			String msgtitle;
			if(shareSmsTilte!=null && shareSmsTilte.length()>0)
				msgtitle = shareSmsTilte;
			else
				msgtitle = getResources().getString(R.string.share_sms_format);
			
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            // The SMS template is the skin's shareSmsTitle when it is non-empty, otherwise the
            // share_sms_format resource. It is formatted with the app name and the upgrade URL.
            sms.putExtra("sms_body", String.format(msgtitle, tmpStr,shareUrl));
            startActivity(Intent.createChooser(sms, preference.getTitle()));

		}
		else if("about_share_email".equals(k)){
			String tmpStr = XPSService.getInstance().getConfig().getStrConfig("appname");
			String shareUrl = XPSService.getInstance().getConfig().getUpgradeUrl();

            String appdesc = "";
            XAttributeSet otherfg = XPSService.getInstance().getConfig().getUiSkin("Global/otherconfig");
            if(otherfg != null) {
                appdesc = otherfg.getString("appdescription");
            }

            String shareEmailTilte = null;
            if(uiSkin!=null){
                shareEmailTilte = uiSkin.getString("shareEmailTitle");
            }
            String title;
            if(shareEmailTilte!=null && shareEmailTilte.length()>0)
                title = shareEmailTilte;
            else
                title = getResources().getString(R.string.share_email_subject);

            // The subject template gets only the app name. The body template gets the app name,
            // the upgrade URL and the "appdescription" from the "Global/otherconfig" skin, which
            // is empty when that skin is absent.
            title = String.format(title, tmpStr);
            String shareEmailContent = null;
            if(uiSkin!=null){
                shareEmailContent = uiSkin.getString("shareEmailContent");
            }
            if(shareEmailContent!=null && shareEmailContent.length()>0)
                shareEmailContent = String.format(shareEmailContent, tmpStr,shareUrl,appdesc);
            else
                shareEmailContent = String.format(getResources().getString(R.string.share_email_content), tmpStr,shareUrl,appdesc);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareEmailContent);
            startActivity(Intent.createChooser(intent, preference.getTitle()));
		}
        else if("about_login_redirect".equals(k)){
            if(loginRedirectUrl!=null){
                XPSChannel c = new XPSChannel();
                c.uiType = 8;
                c.link = loginRedirectUrl;
                XPSDataIntent intent = new XPSDataIntent(this, c);
                intent.launchForResult(this, 1);
            }
        }else if(k.startsWith("my_favo")){
            // Favorites are loaded into the channel from the store before launch, and this entry
            // is started without asking for a result.
            XPSChannel c = new XPSChannel();
            c.setDataId(XPSService.getInstance().getFavoritesChannelId());
            XPSService.getInstance().getStore().loadData(c);
            XPSDataIntent i = new XPSDataIntent(this,c);
            i.launch(this);
        }
		// Every branch falls through to the default handling, so nested screens and intent-backed
		// entries still work.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Returns the display label whose entry value equals the list's current value. A pref that is
	 * not a ListPreference, a pref with no match, or any exception (such as a null current value)
	 * gives null, and the caller then keeps the old summary.
	 */
	private static CharSequence getListEntryLabel(Preference pref) {
		try{
			if (pref instanceof ListPreference) {
				String curValue = ((ListPreference) pref).getValue();
				CharSequence[] entrys = ((ListPreference)pref).getEntries();
				CharSequence[] entryValues  = ((ListPreference)pref).getEntryValues();
				for(int i=0;i<entryValues.length;i++){
					if(curValue.equals((String) entryValues[i])){
						return (String) entrys[i];
					}
				}
			}
		}catch(Exception nofound){}
		return null;
	}

	private String getVersionText(){
		String value_app = getResources().getString(R.string.app_version);
		// The app_version resource is used as is when it has a '.' after its first character.
		// Otherwise the package's versionName is appended, e.g. "V" plus "2.1" gives "V2.1".
		if(value_app==null || value_app.length()<=0 || value_app.indexOf('.')<=0) {
			try {
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if (version != null) {
					if (value_app != null)
						value_app += version;
					else
						value_app = version;
				}
			} catch (PackageManager.NameNotFoundException ne) {
			}
		}
		String build = getResources().getString(R.string.app_build);
		// A non-empty app_build is added in parentheses, e.g. "V2.1" with build "5" gives
		// "V2.1(5)".
		if(build != null && build.length()>0){
			StringBuffer sb = new StringBuffer(32);
			sb.append(value_app).append('(').append(build).append(')');
			return sb.toString();
		}
		return value_app;
	}

	/**
	 * 更新项目的显示内容
	 */
	private void updateSummaries() {
		// The version goes on "about_han" when that entry exists, and about_ent then shows the
		// group. When the custom-group setup has removed about_han, about_ent shows the version
		// instead.
		Preference pref = findPreference("about_han");
		if(pref != null){
			pref.setSummary(getVersionText());
			Preference pref2 = findPreference("about_ent");
			if(pref2!=null)
				pref2.setSummary(XPSService.getInstance().getConfig().getGroup());
		}else{
			pref = findPreference("about_ent");
			if(pref!=null)
				pref.setSummary(getVersionText());
		}

		pref = findPreference("about_device");
		if(pref != null)
			pref.setSummary(XDevice.getInstance().getDeviceId());

		// A null label from getListEntryLabel leaves the summary alone, which also covers a list
		// entry that is missing.
		pref = findPreference("img_download");
		CharSequence imgDownload = getListEntryLabel(pref);
		if (imgDownload != null) {
			pref.setSummary(imgDownload);
		}
		pref = findPreference("font_size");
		CharSequence font = getListEntryLabel(pref);
		if (font != null) {
			pref.setSummary(font);
		}
	}

	public final void applyTitle(String title){
		// Passes the given text to the delegate's progress dialog.
		delegate.showProgressDialog(title);
	}

	public final void onLoginComplete(){
		// Set before the token check, so finish() broadcasts the config update even when no token
		// came back.
		closeOnExit = true;
        String userToken = XPSService.getInstance().getConfig().getUserToken();
        if(userToken != null && userToken.length()>0){
            // An Intent passed in the "x_target" extra takes priority over the login redirect and
            // is launched through XWIntegration.
            if(getIntent().hasExtra("x_target")){// need open x_target when login success
				Intent targetIntent = (Intent)getIntent().getExtras().get("x_target");
				(new XWIntegration()).launchExternal(this, targetIntent);
			}else{
                // The redirect page opens after login only when the skin both supplies a URL and
                // enables openRedirectUrlAfterLogin.
                if(loginRedirectUrl!=null && openRedirectUrlAfterLogin){
                    XPSChannel c = new XPSChannel();
                    c.uiType = 8;
                    c.link = loginRedirectUrl;
                    XPSDataIntent intent = new XPSDataIntent(this, c);
                    intent.launchForResult(this, 1);
                }
			}
		}
    }
}
