/*
 * Runs the app's startup screen. It sets up logging and the crash handler, then posts a delayed
 * task; startService opens the shared XPSService, shows a launch picture, video or local web page,
 * and either shows a group or user form or starts a login or config sync. Results come back
 * through dataDidFinish, dataDidFail, onLoingSuccess and onLoginFailed, which open an error dialog
 * or call enterHome. The mediaPlaying and pendingNavigate flags hold navigation back while launch
 * media plays, and resumePending releases it. enterHome may show an upgrade prompt, a splash ad or
 * a guide first; otherwise it starts the home channel activity and finishes this one.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorrazo.ads.AdManager;
import com.lorrazo.ads.AdSize;
import com.lorrazo.ads.AdTargeting;
import com.lorrazo.ads.InterstitialAd;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.UserLoginProcess;
import com.lorrazo.lib.UserLoginProcess.Callback;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.push.ServiceManager;
import com.lorrazo.share.account.ShareDataSource;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XCrashHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.XpsLayoutIds;
import com.lorrazo.xps.bar.GuideListener;
import com.lorrazo.xps.bar.GuideView;
import com.lorrazo.xps.support.UiHelper;

import java.io.IOException;
import java.util.ArrayList;

public class Launch extends Activity implements OnCompletionListener, OnErrorListener, Callback, XPSDataListener, GuideListener{

	/**
	 * Assigned in startService; most other methods use it without a null check.
	 */
	XPSService service = null;

	/**
	 * Created once by enterHome; on any later call a non-null value makes enterHome skip the ad
	 * step.
	 */
	private InterstitialAd splashAd;
	
	/**
	 * Kept by dataDidFail so the default branch of onCreateDialog can build its message from the
	 * last error.
	 */
	private XException lastException = null;
	/**
	 * True when a UserLoginProcess drives login; showLoginForm uses it to choose the user form
	 * over the group form.
	 */
	boolean loginMode = false;
	/**
	 * Set when a sync succeeds or falls back to the home channel while media is playing;
	 * resumePending then calls enterHome(true).
	 */
	private boolean pendingNavigate = false;
	/**
	 * True from the moment showLaunchScreen starts a video or web page until resumePending; while
	 * true the loading view stays hidden.
	 */
	private boolean mediaPlaying = false;
	/**
	 * Last value given to setLoginPanelVisible, applied again by resumePending once playback ends.
	 */
	private boolean loginPanelShown = false;
	/**
	 * Kept so onError can hide the video.
	 */
	private VideoView launchVideo = null;

	// Collects the non-internal extras into a token, opens the service and starts login or config sync
	void startService(){
		String token = null;
		// Keys starting with x_ are skipped; this activity uses that prefix itself for x_home and
		// x_script. For example, extras XWtoken=abc and uid=7 plus x_script give
		// "XWtoken=abc&uid=7", in the order keySet returns.
		if(getIntent().hasExtra("XWtoken")){
			Bundle extras = getIntent().getExtras();
			StringBuilder sb = new StringBuilder(256);
			for(String key : extras.keySet()){
				if(!key.startsWith("x_")){
					if(sb.length()>0)
						sb.append('&');
					sb.append(key);
					sb.append('=');
					sb.append(extras.getString(key));
				}
			}
			token = sb.toString();
		}
		service = XPSService.getInstance();
		// If a token arrives while the service is already open, the token goes to the running
		// config and this activity ends with no new launch. Otherwise an open service is closed so
		// that init starts fresh.
		if(service.isOpened()){
			if(token!=null){
				service.getConfig().setXWtoken(token);
				finish();
				return;
			}
			service.close();
		}
		// Drops the receivers that a previous enterHome registered, before the service is set up
		// again.
		if(service.getAppReceiver()!=null){
			((ConfigReceiver)service.getAppReceiver()).unregisterReceivers(this);
		}
		XPSService.getInstance().setAppReceiver(null);
		service.init(this);
		if(token!=null)
			service.getConfig().setXWtoken(token);
		if(!service.getConfig().isSingleSignOn()){
			boolean loginStarted = false;
			// Login type 2 always goes through UserLoginProcess. It shows the form unless
			// auto-login is on, in which case it logs in with the stored name and password.
			if(2==service.getConfig().getLoginType()){
				loginMode = true;
				UserLoginProcess process = loginProcess = new UserLoginProcess(this);
				if(!service.isOpened())
					service.open();
				showLaunchScreen();
				if(!service.getConfig().isAutoLogin()){
					showLoginForm();
				}else{
					setLoginPanelVisible(true);
					showFirstUseTip();
					XPSConfig config = service.getConfig();
					process.login(config.getUserName(), config.getUserPass(), true);
				}
				loginStarted = true;
			}else if(service.getConfig().isAutoLogin()){
				service.open();
				// Other login types only log in here when the type is 1 and a password is stored.
				// Otherwise control falls through to the group or sync path below.
				if(1==service.getConfig().getLoginType() && service.getConfig().getUserPass()!=null){
					showLaunchScreen();
					UserLoginProcess process = new UserLoginProcess(this);
					setLoginPanelVisible(true);
					showFirstUseTip();
					XPSConfig config = service.getConfig();
					loginProcess = process;
					process.login(config.getUserName(), config.getUserPass(), true);
					loginMode = true;
					loginStarted = true;
				}
			}
			// Returns so the group and sync path does not run as well.
			if(loginStarted)
				return;
		}
		loginMode = false;
		// Shows the group form when a group is still needed; otherwise it syncs the config at
		// once, and the result arrives in dataDidFinish or dataDidFail.
		if(service.getConfig().needInputGroup()){
			showLoginForm();
		}else{
			if(!service.isOpened())
				service.open();
			showLaunchScreen();
			setLoginPanelVisible(true);
			showFirstUseTip();
			service.syncConfig(1, this);
		}
	}

	// Submits the group or user login form that is currently shown
	void submitLogin(int mode){
		// The flag blocks a second submit. It is cleared by dataDidFinish, by dataDidFail, or by a
		// failed input check below.
		if(loginInProgress){
			XLog.getLog().error("Launch login in loginng!");
		}else{
			loginInProgress = true;
			// Mode 2 reads no form and syncs with mode 2 instead of 1.
			if(2==mode){
				setLoginPanelVisible(true);
				if(!service.isOpened())
					service.open();
				service.syncConfig(2, this);
			}else if(R.id.group_form==loginView.getId()){
				EditText edtText = (EditText)loginView.findViewById(R.id.name_input);
				if(edtText!=null){
					String group = edtText.getText().toString();
					// An empty group sends nothing: it shows a toast, releases the guard and puts
					// focus back on the field.
					if(group.length()<=0){
						Toast.makeText(this, R.string.group_empty, Toast.LENGTH_SHORT).show();
						loginInProgress = false;
						edtText.requestFocus();
					}else{
						XPSConfig config = XPSService.getInstance().getConfig();
						CheckBox chkBox = (CheckBox)loginView.findViewById(R.id.auto_login);
						// Group and auto-login are written to the config before the sync, so the
						// sync uses them.
						config.setGroup(group);
						config.setAutoLogin(chkBox.isChecked());
						setLoginPanelVisible(true);
						if(!service.isOpened())
							service.open();
						showFirstUseTip();
						service.syncConfig(1, this);
					}
				}else{
					// With no name field in the form, the sync runs on the stored config.
					setLoginPanelVisible(true);
					showFirstUseTip();
					service.syncConfig(1, this);
				}
			}else if(R.id.login_form==loginView.getId()){
				EditText edtName = (EditText)loginView.findViewById(R.id.name_input);
				String userName = edtName.getText().toString();
				// An empty user name only puts focus back on the field and shows no message.
				if(userName!=null && userName.length()>0){
					CheckBox chkBox = (CheckBox)loginView.findViewById(R.id.auto_login);
					EditText edtPass = (EditText)loginView.findViewById(R.id.password_input);
					setLoginPanelVisible(true);
					if(!service.isOpened())
						service.open();
					showFirstUseTip();
					(loginProcess = new UserLoginProcess(this)).login(userName, edtPass.getText().toString(), chkBox.isChecked());
				}else{
					loginInProgress = false;
					edtName.requestFocus();
				}
			}
		}
	}

	void enterHomeDirectly(){
		// Passing false skips the upgrade-prompt check in enterHome.
		enterHome(false);
	}

	void retryLogin(){
		// Repeats the last kind of attempt: reLogin when a user login was started, otherwise a
		// mode 1 config sync.
		if(loginProcess!=null){
			setLoginPanelVisible(true);
			loginProcess.reLogin();
		}else{
			setLoginPanelVisible(true);
			service.syncConfig(1, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.launch);

		// The crash handler and the log file are set up before any other startup work.
		XCrashHandler handler=XCrashHandler.getInstance();      
        handler.init(this.getApplicationContext());
        XLog.getLog().setTag(getResources().getString(R.string.log_tag));
        XLog.getLog().setLevel(3);
        XLog.getLog().openFile(this);
        //Log RAM status
        ActivityManager actManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if(actManager!=null){
        	int apiLevel = android.os.Build.VERSION.SDK_INT;
        	XLog.getLog().error("android.os.Build.VERSION:"+apiLevel);
        	// ActivityManager.getMemoryClass exists from API level 5 on, so older platforms skip
        	// the call.
        	if(apiLevel>=5){
        		XLog.getLog().error("MemoryClass:"+actManager.getMemoryClass());
        	}
        }
        
        XPSChannel.registerDataSource(17, ShareDataSource.class);
		XPSMedia.registerLiveScheme("youpeng", "http");
        // The rest of startup runs in LaunchDelayedTask on the UI thread, at least 100 ms after
        // the layout is set.
        getWindow().getDecorView().postDelayed(new LaunchDelayedTask(this), 100);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The guide is reset and dropped on pause, so a later enterHome builds a new one.
		if(guideView!=null){
			guideView.reset();
			guideView=null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back stops updates and closes the service, then default handling proceeds.
			service.stopUpdate();
			service.close();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void dataDidFail(XException ex) {
		if( !isFinishing())		//The finish/close method has been execute.Stop process
		{
				loginInProgress=false;
				lastException=ex;
				// Group, auth and version errors always show their own dialog. Other errors fall
				// back to the cached home channel when one exists, with a toast; otherwise they
				// show the generic error dialog.
				switch(ex.Code)
				{
				case XException.GROUP_INVAILD:
				case XException.AUTH_INVAILD:
				case XException.OLD_VERSION:
					showDialog(ex.Code);
					setLoginPanelVisible(false);
					break;
				default:
					if(XPSService.getInstance().getHomeChannel()!=null){
						setLoginPanelVisible(false);
						Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
						// Navigation waits until resumePending runs if launch media is still
						// playing.
						if(!mediaPlaying)
							enterHome(true);
						else
							pendingNavigate=true;
					}else{
						showDialog(ex.Code);
						setLoginPanelVisible(false);
					}
				}
	  	 }
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		AlertDialog retDlg=null;
		// Dialog ids: -1 is the account picker, -2 the upgrade prompt, -3 the open-URL prompt, and
		// any other id is an XException code. Managed dialogs are built once per id and reused, so
		// each message is fixed when that id is first shown.
		if(-1==id){
			ArrayList<String> groups = service.getConfig().getAccountList();
			LaunchAccountAdapter adapter = new LaunchAccountAdapter(this,groups);
			OnClickListener listener=new LaunchAccountPickListener(this,groups,adapter);
			retDlg=new AlertDialog.Builder(this)
				   .setSingleChoiceItems(adapter, -1, listener)
				   .create();
		}else{
			Builder dlgBuilder=new AlertDialog.Builder(this);
			LaunchFinishListener finishListener = new LaunchFinishListener(this);
			switch(id)
			{
			case -2:
				dlgBuilder.setMessage(XPSService.getInstance().getConfig().getUpgradePrompt());
				dlgBuilder.setNegativeButton(R.string.cancel, new LaunchUpgradeIgnoreListener(this));
				dlgBuilder.setPositiveButton(R.string.confirm,new LaunchUpgradeListener(this));
				CheckBox chkBox=new CheckBox(this);
				chkBox.setId(R.id.auto_login);
				chkBox.setText(R.string.dont_remind);
				chkBox.setTextColor(Color.WHITE);
				chkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				dlgBuilder.setView(chkBox);
				break;
			case -3:
				dlgBuilder.setMessage(urlTip);
				dlgBuilder.setPositiveButton(R.string.confirm, new LaunchOpenMoreUrlListener(this));
				dlgBuilder.setNegativeButton(R.string.cancel, new LaunchReloadListener(this));
				break;
			case XException.AUTH_INVAILD:
				dlgBuilder.setMessage(R.string.auth_failed);
				dlgBuilder.setPositiveButton(R.string.retry, new LaunchRetryListener(this));
				dlgBuilder.setNegativeButton(R.string.exit, finishListener);
				break;
			case XException.GROUP_INVAILD:
				dlgBuilder.setMessage(R.string.request_failed);
				dlgBuilder.setPositiveButton(R.string.retry, new LaunchRetryListener(this));
				dlgBuilder.setNegativeButton(R.string.exit, finishListener);
				break;
			case XException.OLD_VERSION:
				dlgBuilder.setMessage(R.string.update_required);
				dlgBuilder.setPositiveButton(R.string.confirm, new LaunchUpgradeBrowserListener(this));
				dlgBuilder.setNegativeButton(R.string.cancel, finishListener);
				break;
			default:
				dlgBuilder=new AlertDialog.Builder(this);
				String msg = UiHelper.obtain().buildErrorMessage(this, lastException);
				// A null or empty message becomes the unknown_error string.
				if(msg==null||msg.length()<=0)
					msg=getResources().getString(R.string.unknown_error);
				dlgBuilder.setMessage(msg);
				dlgBuilder.setPositiveButton(R.string.ok, new LaunchDialogOkListener(this));
				// With a cached home channel the second button lets the user skip; otherwise it
				// exits.
				if(XPSService.getInstance().getHomeChannel()!= null)
					dlgBuilder.setNegativeButton(R.string.skip, new LaunchDialogRetryListener(this));
				else
					dlgBuilder.setNegativeButton(R.string.exit, finishListener);
			}
			dlgBuilder.setTitle(getResources().getString(R.string.dialog_title));
			// Not cancelable, so the dialog closes only through one of its buttons.
			dlgBuilder.setCancelable(false);
			retDlg=dlgBuilder.create();
		}
		return retDlg;
	}

	@Override
	public void dataDidFinish(int status) {
		// Only status 0 counts as success; any other status is ignored here.
		if(status == 0)
		{
			loginInProgress = false;
			if( !mediaPlaying)
				enterHome(true);
			else
				pendingNavigate=true;
		}
	}

	final void showLaunchScreen(){
		// -1 means no valid type came from the config. A config type is also dropped when the
		// start file is missing or empty.
		int launchType = -1;
		String startFile = null;
		if(service.isOpened()){
			launchType = service.getConfig().getStartType();
			startFile = service.getConfig().getStartFile();
			if(startFile==null||startFile.length()<=0){
				launchType = -1;
			}
		}
		int launchPicId = 0;
		String pkgName = getPackageName();
		if(!(launchType>=0 && launchType<=3)){
			try{
				launchPicId = getResources().getIdentifier("launch_video", "raw", pkgName);
				if(launchPicId!=0){
					launchType=2;
					startFile = "android.resource://"+pkgName+"/"+launchPicId;
				}else{
					launchType=0;
				}
				if(launchType==0){
					String[] fileList = getAssets().list("LaunchHtml");
					if(fileList!=null && fileList.length>0){
						launchType=3;
						startFile="/android_asset/LaunchHtml";
					}
				}
				if(launchType==0){
					launchPicId = getResources().getIdentifier("launch", "drawable",pkgName);
					if(launchPicId != 0){
						launchType = 1;
					}
				}
			}catch(IOException e){
				XLog.getLog().error("Check starttype error:",e);
				// A failure while listing assets abandons the launch screen entirely.
				return;
			}
		}
		if(1==launchType){
			// For type 1, a configured start file loads through the bitmap pool; the fallback path
			// has no start file and uses the drawable id.
			if(startFile != null){
				Bitmap launchPic = XBitmapPool.getInstance().loadBitmap(startFile);
				if(launchPic!=null){
					View parentView = (View)findViewById(R.id.loading).getParent();
			        BitmapDrawable bd=new BitmapDrawable(getResources(),launchPic);
			        parentView.setBackgroundDrawable(bd);
				}
			}else if(launchPicId != 0){
				View parentView = (View)findViewById(R.id.loading).getParent();
				parentView.setBackgroundResource(launchPicId);
			}
		}else if(2==launchType){
			VideoView videoView = (VideoView)findViewById(R.id.launch_video);
			if(videoView!=null){
				mediaPlaying=true;
				launchVideo=videoView;
				videoView.setVisibility(View.VISIBLE);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
				// A colon after the first character marks a URI, such as the android.resource form
				// built above; anything else is played as a file path.
				if(startFile.indexOf(':')>0)
					videoView.setVideoURI(Uri.parse(startFile));
				else
					videoView.setVideoPath(startFile);
				videoView.start();
			}
		}else if(3==launchType){
			String strUrl = String.format("file://%s/index.htm", startFile);
			WebView webView = (WebView)findViewById(R.id.launch_web);
			if(webView!=null){
				// Navigation is held back from here until resumePending runs.
				mediaPlaying=true;
				webView.setWebViewClient(new LaunchWebViewClient(this,this));
		        webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(strUrl);
			}
		}
	}

	final void enterHome(final boolean forUpgrade){
		XCrashHandler.getInstance().addInfo("group", XPSService.getInstance().getConfig().getGroup());
		
		// Cleared first so a later resumePending does not navigate a second time.
		pendingNavigate = false;
		XPSConfig config = XPSService.getInstance().getConfig(); 
		// The upgrade prompt (-2) shows unless the user chose to ignore prompts for the current
		// AppVersion.
		if(forUpgrade && config.hasUpgrade()){
			String igVer = config.getStrConfig("upgrade_prompt_ignore");
			if(igVer==null||!igVer.equals(config.AppVersion)){
				showDialog(-2);
				return;
			}
		}
		
		boolean launchedAds = false;
		if(splashAd!=null){
			launchedAds = false;
		}else{
		    // The ad app id is reset so an old id is not kept when the config no longer has one.
		    AdManager.getInstance().setAppId(null);
			XAttributeSet advertNode = XPSService.getInstance().getConfig().getUiSkin("Global/otherconfig/advert");
			String adAppId = null;
			String splashId = null;
			// A splash ad runs only when the advert node has more than one attribute and non-empty
			// adappid and adsplashid values.
			if(advertNode!=null&&advertNode.size()>1){
				adAppId = advertNode.getString("adappid");
		
				splashId = advertNode.getString("adsplashid");
			}
			if(adAppId != null && adAppId.length()>0){
				AdManager.getInstance().setAppId(adAppId);
			
				if(splashId!=null&&splashId.length()>0){
					splashAd = new InterstitialAd(this, AdSize.FULL_SCREEN, splashId);
					splashAd.setCallback(new LaunchAdsListener(this));
					splashAd.markReady();
					splashAd.loadAd(new AdTargeting());
					ViewGroup adsContainer = (ViewGroup)findViewById(R.id.launch_video).getParent();
					splashAd.show(this, adsContainer);
					// The ad counts as launched unless it is ready with no ad data. For example,
					// ready with no data gives false, and navigation goes on at once.
					launchedAds = !(splashAd.isReady() && !splashAd.hasAdData());
				}else
					launchedAds = false;
			}else{
				launchedAds = false;
			}
		}
		
		if(!launchedAds){
			if(getResources().getBoolean(R.bool.showguide_id)){
				String useGuide = config.getStrConfig("use_guide");
				// The guide shows once per AppVersion; onFinish records the version under
				// use_guide.
				if(useGuide==null||!useGuide.equals(config.AppVersion)){
					GuideView showGuide = new GuideView(this);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					addContentView(showGuide,params);
					// If the guide declines to show, navigation goes on in this same call.
					if(showGuide.show(this)){
						guideView = showGuide;
						return;
					}
				}
			}
			XPSDataIntent intent = new XPSDataIntent(this,XPSService.getInstance().getHomeChannel());
			// An intent without a component means no home channel could be resolved, so the
			// activity stays on screen.
			if(intent.getComponent()==null){
				Toast.makeText(this, "No Chanels!", Toast.LENGTH_SHORT).show();
			}else{
				// Replaces any earlier ConfigReceiver so only one set of receivers stays
				// registered.
				if(service.getAppReceiver()!=null){
					ConfigReceiver cfgRec = (ConfigReceiver)service.getAppReceiver();
					cfgRec.unregisterReceivers(this);
				}
				ConfigReceiver cfgRec = new ConfigReceiver();
				cfgRec.registerReceivers(this);
				service.setAppReceiver(cfgRec);
				
				String serverUrl = config.getStrConfig("url-push");
				// Push is touched only when url-push is longer than one character. A push-enable
				// value of exactly "true" registers the app; any other value unregisters it.
				if(serverUrl!=null&&serverUrl.length()>1){
					ServiceManager serviceManager = new ServiceManager(this);
					String enableStr = config.getStrConfig("push-enable");
					if("true".equals(enableStr)){
						serviceManager.disablePublicService();
						serviceManager.setConnectUrl(serverUrl);
						serviceManager.setNotificationLayout(R.layout.notification);
						serviceManager.setNotificationIcon(R.drawable.notification_icon);
						serviceManager.registerApp(config.getAppId(), config.getStrConfig("push-id"),PushCallActivity.class);
					}else{
						serviceManager.unregisterApp(config.getAppId());
					}
				}
				
				intent.putExtra("x_home", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// A script passed to this activity is forwarded to the home activity.
				if(getIntent().hasExtra("x_script"))
					intent.putExtra("x_script", getIntent().getSerializableExtra("x_script"));
				service.setHomeIntent(intent);
				
				// The bitmap pool is cleared before leaving, and the ad cache after finish is
				// called.
				XBitmapPool.getInstance().clear(true);
				startActivity(intent);
				finish();
				AdManager.getInstance().clearCache();
			}
		}		
	}
	
	final void setLoginPanelVisible(boolean visible){
		// Showing the panel hides whichever form is visible, with an animation, and shows the
		// loading view unless media is playing. Hiding it only removes the loading view and leaves
		// the forms as they are.
		loginPanelShown = visible;
		if(visible){
			View view = findViewById(R.id.login_form);
			if(view!=null&&view.getVisibility()==View.VISIBLE){
				view.startAnimation(AnimationUtils.loadAnimation(this, XpsLayoutIds.layoutId));
				view.setVisibility(View.INVISIBLE);
			}
			view = findViewById(R.id.group_form);
			if(view!=null&&view.getVisibility()==View.VISIBLE){
				view.startAnimation(AnimationUtils.loadAnimation(this, XpsLayoutIds.layoutId));
				view.setVisibility(View.INVISIBLE);
			}
			view = findViewById(R.id.loading);
			if(view!=null){
				view.setVisibility(mediaPlaying?View.GONE:View.VISIBLE);
			}
		}else{
			View view = findViewById(R.id.loading);
			if(view!=null){
				view.setVisibility(View.GONE);
			}
		}
	}

	final void showFirstUseTip(){
		if(XPSService.getInstance().isFirstUse()){
			XLog.getLog().info("First use...");
			Toast.makeText(this, R.string.first_use_tip, Toast.LENGTH_LONG).show();
		}
	}
	
	final void showLoginForm(){
		// Later calls only show again the forms that setLoginPanelVisible hid. The account button
		// appears when stored accounts exist.
		if(loginView!=null){
	    	View view = findViewById(R.id.login_form);
	    	if(view!=null && View.INVISIBLE==view.getVisibility()){
	    		view.setVisibility(View.VISIBLE);
	    	}
	    	view = findViewById(R.id.group_form);
	    	if(view!=null && View.INVISIBLE==view.getVisibility()){
	    		view.setVisibility(View.VISIBLE);
	    		ArrayList<String> userAccount = service.getConfig().getAccountList();
	    		if (userAccount!=null && userAccount.size()>0){
	    			Button chgAccBtn = (Button)view.findViewById(R.id.account_button);
	    			chgAccBtn.setVisibility(View.VISIBLE);
	    		}
	    	}
		}else{
			View loginForm;
			// Login mode labels the fields from the UserLoginProcess form; loginProcess is always
			// set before loginMode becomes true in startService. The register button is hidden
			// when the form has no register field, and otherwise its tag holds that field's value.
			if(loginMode){
				XPSForm form = loginProcess.getForm();
				loginForm = findViewById(R.id.login_form);
				EditText edtText;
				edtText=(EditText)loginForm.findViewById(R.id.name_input);
				edtText.setText(service.getConfig().getUserName());
				XPSFormField field = form.findFieldByName("username");
				if(field!=null){
					TextView text = (TextView)loginForm.findViewById(R.id.username_label);
					if(text!=null)
						text.setText(field.title);
					edtText.setHint(field.desc);
				}
				edtText=(EditText)loginForm.findViewById(R.id.password_input);
				field = form.findFieldByName("password");
				if(field!=null){
					TextView text = (TextView)loginForm.findViewById(R.id.password_label);
					if(text!=null)
						text.setText(field.title);
					edtText.setHint(field.desc);
				}
				edtText.setOnEditorActionListener(new LaunchEditorActionListener(this));
				Button btnRegister=(Button)loginForm.findViewById(R.id.register_button);
				btnRegister.setOnClickListener(clickListener);
				field = form.findFieldByName("register");
				if(field!=null){
					btnRegister.setText(field.title);
					btnRegister.setTag(field.getValue());
				}else{
					btnRegister.setVisibility(View.GONE);
				}
				Button btnLogin=(Button)loginForm.findViewById(R.id.submit_button);
				btnLogin.setOnClickListener(clickListener);
				Button btnBack=(Button)loginForm.findViewById(R.id.account_button);
				btnBack.setOnClickListener(clickListener);
				loginView=loginForm;
				((View)loginForm.getParent()).setOnClickListener(clickListener);
			}else{
				EditText edtText;
				loginForm = findViewById(R.id.group_form);
				edtText=(EditText)loginForm.findViewById(R.id.name_input);
				edtText.setText(service.getConfig().getGroup());
				edtText.setOnEditorActionListener(new LaunchEditorActionListener(this));
				Button btnRegister=(Button)loginForm.findViewById(R.id.register_button);
				btnRegister.setOnClickListener(clickListener);
				Button btnSubmit=(Button)loginForm.findViewById(R.id.submit_button);
				btnSubmit.setOnClickListener(clickListener);
				Button btnBack=(Button)loginForm.findViewById(R.id.account_button);
				btnBack.setOnClickListener(clickListener);
				ArrayList<String> userAccount=service.getConfig().getAccountList();
				// The account button is hidden when no accounts are stored.
				if(userAccount==null||userAccount.size()<=0)
					btnBack.setVisibility(View.GONE);
				loginView=loginForm;
				((View)loginForm.getParent()).setOnClickListener(clickListener);
			}
			loginView.setVisibility(View.VISIBLE);
		}
	}
	
	final void resumePending(){
		mediaPlaying=false;
		// After playback, a navigation that was held back runs first; otherwise a login panel that
		// was requested during playback is shown again.
		if(pendingNavigate)
			enterHome(true);
		else if(loginPanelShown)
			setLoginPanelVisible(loginPanelShown);
	}
	
	//OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {
		resumePending();
	}
	//OnErrorListener
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(launchVideo!=null){
			launchVideo.setVisibility(View.GONE);
		}
		XLog.getLog().error("Launch MediaPlayer error: what="+what+",extra="+extra);
		resumePending();
		// Returning true marks the error as handled, so VideoView shows no error dialog of its
		// own.
		return true;
	}
	
	View loginView = null;
	UserLoginProcess loginProcess = null;
	boolean loginInProgress=false;
	@Override
	public void onLoingSuccess() {
		// A successful login goes on with a mode 1 config sync, whose result reaches dataDidFinish
		// or dataDidFail.
		service.syncConfig(1,this);
	}
	@Override
	public void onLoginFailed(XException ex) {
		// An auth failure turns auto-login off, so the next start shows the form.
		if(XException.AUTH_INVAILD==ex.Code)
			service.getConfig().setAutoLogin(false);
		dataDidFail(ex);
	}
	/**
	 * Filled in by onFinish for the -3 dialog, whose listeners receive only this activity.
	 */
	String urlToOpen;
	private String urlTip;
	@Override
	public final void onFinish() {
		XPSConfig config = XPSService.getInstance().getConfig();
		config.setConfig("use_guide", config.AppVersion);
		XUiSkin skin = config.getUiSkin("Global/CommonProperty");
		if (skin!=null && skin.getBoolean("forceToOpen", false)) {
			String appUrlPrefix = skin.getString("urlScheme");
			Intent intent = UiHelper.obtain().getOpenAppIntent(this, appUrlPrefix, null, null);
			if(null==intent){
				urlToOpen = skin.getString("urlToOpen");
				urlTip = skin.getString("openUrlTip");
				showDialog(-3);
				return;
			}
		}
		enterHome(false);
	}
	private GuideView guideView=null;
	/**
	 * One listener serves every form button and each form's parent view.
	 */
	View.OnClickListener clickListener=new LaunchClickListener(this);
}
