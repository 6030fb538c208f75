/*
 * Base activity that hands shared behaviour to an ActivityDelegate built in onCreate. onCreate
 * sends the user to Launch and finishes when the service is not opened; in that case mImpl stays
 * null. onStart, onResume, onPause, onKeyDown and the menu methods use mImpl without a null check,
 * while onDestroy, finish and startActivityForResult do check it. startActivity routes plain
 * in-app intents into the tab navigation stack. refreshData enforces a minimum update interval,
 * sets the busy indicator and asks the delegate for the latest data, and the XPSDataListener
 * callbacks clear the indicator.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XPullHeader;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.CoverFlowActivity;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.TopTabActivity;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.bar.NavigationBar;
import com.lorrazo.xps.support.UiHelper;

/**活动基类，通用行为交由ActivityDelegate处理
 */
public abstract class BaseActivity extends Activity implements XPSDataListener, BaseActivityWrapper {
	
	/** 当前数据的数据源代理类，是必须*/
	public ActivityDelegate mImpl;
	protected int mActivityLayoutId = 0;
	
	/** 刷新面板对象，可以为null ，但如果爲null 则不能使用下拉刷新触发*/
	public XPullHeader mPullHeader;

	/** 提供所使用的Activity代理类*/
	@Override
	public ActivityDelegate getImpl(){ return mImpl; }

	/**返回是否需要预先准备导航栏
	 * @return  默认false
	 */
	@Override
	public boolean onPrepareNavBar() { return false; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 如果XPS服務尚未開啟，執行LauncActivity
		if (!XPSService.getInstance().isOpened()) {
			XLog.getLog().error("Service not opened!");
			// super.startActivity skips the routing override below, which reads mImpl before it
			// exists.
			super.startActivity(new Intent(this, Launch.class));
			finish();
			return;
		}
		// Window features must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 创建ActivityDelegate
		mImpl = new ActivityDelegate(this, this);
		mImpl.checkServiceReady();
	}


	@Override
	protected void onStart(){
		super.onStart();
		mImpl.runStartupScript();

		if(mPullHeader != null){
			// The pull header skin is applied again on every start.
			mPullHeader.setSkin(XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty"));		
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id){
		// The delegate gets the first chance to build the dialog, and a null result falls back to
		// the platform.
		Dialog dlg = mImpl.createDialog(id);
		if (dlg == null) return super.onCreateDialog(id);
		return dlg;
	}

	@Override
	protected void onResume() {
		XPSStat.onResume(mImpl.activity);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mImpl.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mImpl != null) {
			mImpl.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superPushed = false;
		// The key reaches the platform only when the delegate intercepts it. A back press on home
		// data shows dialog 90002 and returns false. Keys the delegate does not intercept return
		// false without calling super.
		if (mImpl.shouldInterceptBack(keyCode)) {
			if (KeyEvent.KEYCODE_BACK == keyCode && mImpl.isHomeData()) {
				showDialog(90002);
			} else {
				superPushed = super.onKeyDown(keyCode, event);
			}
		}
		return superPushed;
	}


	/** {@inheritDoc} */
	@Override
	public void dataDidFail(XException e) {
		setUpdateIndicator(false);
		/* Generates an alert. */
		UiHelper.obtain().showError(this, e);
	}

	/** {@inheritDoc} */
	@Override
	public void dataDidFinish(int size) {
		// Only a size of 0 clears the indicator here; a nonzero size leaves it unchanged.
		if (size == 0) {
			setUpdateIndicator(false);
			return;
		}
	}

	@Override
	public void startActivity(Intent intent){
		// Intents with an action, or with "x_call_outer" set, go straight to the system. So do
		// components whose class name contains "MediaActivity". Everything else needs a non-null
		// component.
		if(intent.getAction()== null && !intent.getBooleanExtra("x_call_outer", false)) {
			if(intent.getComponent().getClassName().indexOf("MediaActivity")>=0)
				super.startActivity(intent);
			else {
				TabStack navPath = mImpl.getNavPath();
				// Inside a tab chain, except in CoverFlowActivity, the intent is pushed onto the
				// nav path with a call depth. TopTabActivity is still started normally.
				if (navPath != null && navPath.getActivityGroup() != null&&!(this instanceof CoverFlowActivity)) {
					if(intent.getComponent().getClassName().equals(TopTabActivity.class.getName()))
					{
						// 顶部标签页不在标签链内启动
						super.startActivity(intent);
						return;
					}
					mImpl.setCallDepth(intent);
					navPath.launchIntent(intent);
				} else {
					super.startActivity(intent);
				}
			}
		} else
			super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(mImpl != null){
			mImpl.prepareIntent(intent);
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		if (mImpl != null) {
			mImpl.clearDataHash();
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child result of 90001 finishes this activity too and reports 1 to its own caller, so
		// the chain unwinds one level at a time.
		if(90001 == resultCode){
			setResult(1);
			finish();
		}
	}

	/** 建立OptionsMenu*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Refresh and settings items are added only inside a tab chain. Returning true still lets
		// the menu be shown.
		if (mImpl.isInTabChain()) {
			MenuItem updateItem = menu.add(0, R.id.menuRefresh, 0,
					R.string.menuRefresh);
			updateItem.setIcon(R.drawable.menuRefresh);
			MenuItem settingItem = menu.add(0, R.id.menuSettings, 1,
					R.string.menuSettings);
			settingItem.setIcon(R.drawable.menuSettings);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int numId = item.getItemId();
		// Every item, including those passed to super, is reported as handled.
		if(R.id.menuRefresh == numId) {
			refreshData(item);
		} else if(R.id.menuSettings == numId) {
			XPSDataIntent outIntent = new XPSDataIntent(this,
					XPSService.getInstance().getSettingChannel());
			outIntent.launch(this);
		} else {
			super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** 設置數據實體 */
	public void setData(XPSData value) {
		mImpl.setData(value);
	}

	/** 取得數據實體 */
	public XPSData getData() {
		return mImpl.getData();
	}

	/** 讀取指定數據 */
	public boolean openData() {
		return mImpl.openData(0, this);
	}

	/** 按指定的數據類型讀取數據 */
	public boolean openData(int iDataType) {
		return mImpl.openData(iDataType, this);
	}
	/**
	 * 检查数据更新频率
	 * @return true 不需要执行更新操作；false 可以执行更新操作
	 */
	private boolean checkDataUpdateDuration() {
		// The minimum interval, in seconds, comes from the "updateMinDuration" attribute; a
		// missing skin or attribute, or a value of 0 or less, turns the check off. For example,
		// with a duration of 60 and a channel updated 20 s ago, ss is 20 and remain is -40, so the
		// toast shows 40 and the method returns true.
		XUiSkin commonSkin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		int duration = 0;

		if(commonSkin != null){
			if(commonSkin.hasAttribute("updateMinDuration"))
				duration = commonSkin.getInt("updateMinDuration");
		}

		if (duration>0) {
			XPSData data = mImpl.getData();
			if (data != null && data instanceof XPSChannel) {
				XPSChannel channel = (XPSChannel)data;
				if (channel.updateTime != null) {
					long ss = (System.currentTimeMillis()-channel.updateTime.getTime())/1000;
					int remain = (int)ss-duration;
					if (remain<0) {
						String toastTmp = getResources().getString(R.string.updateTooSoon);
						mImpl.showToast(String.format(toastTmp, -remain));
						return true;
					}
				}
			}
		}
		return false;
	}

	/** 刷新數據 */
	public boolean refreshData(Object item) {
		// The interval check runs only when a pull header exists. If the pull header triggered the
		// refresh, it is completed with a null time so its busy state ends, and false is returned.
		if( mPullHeader != null && checkDataUpdateDuration()){
			if (mPullHeader == item) {
				mPullHeader.onRefreshComplete(null);
			}

			return false;
		}

		// The indicator is switched on before loading, and dataDidFinish or dataDidFail later
		// turns it off.
		setUpdateIndicator(true);
		return mImpl.openLatestData(this);

	}

	/**
	 * 刷新数据
	 * @param skin 触发刷新的视图对象
	 * @param force 是否强制刷新（同时忽略时间检查）
	 */
	public boolean refreshData(final Object skin, boolean force){
		// force skips the interval check entirely.
		if (!force && (mPullHeader != null && checkDataUpdateDuration())){
			if (mPullHeader == skin) {
				mPullHeader.onRefreshComplete(null);
			}
			return false;
		}
		setUpdateIndicator(true);
		return mImpl.openLatestData(this);
	}

	/** 設置刷新標記，必須在主執行緒上執行 */
	public void setUpdateIndicator(boolean flag) {
		// The second argument tells the nav bar whether a pull header exists. When busy, the
		// header goes to state 3. When done, it shows the channel's updateTime or the data's
		// pubDate.
		mImpl.getNavBar().setBusyState(flag, mPullHeader != null);

		if(mPullHeader != null) {
			if(flag) {
				mPullHeader.setState(3);
			}
			else{
				XPSData data = mImpl.getData();
				if(data != null) {
					if(data instanceof XPSChannel) {
						XPSChannel channel = (XPSChannel)data;
						mPullHeader.onRefreshComplete(channel.updateTime);
					} else {
						mPullHeader.onRefreshComplete(data.pubDate);
					}
				} else
					mPullHeader.onRefreshComplete(null);
			}
		}
	}
	
	/** 回溯導航 */
	public void back(){
		mImpl.navigateBack();
	}
	
	/**显示导航栏*/
	public void showNavbar(){
		mImpl.refreshNavBar();
	}
	
	/**按频道的uiParams决定是否显示导航栏*/
	public boolean showNavbarByUiParams(boolean defaultShow){
		boolean shownav = defaultShow;
		if(getImpl().isHomeData()){
			XPSData data = getData();

			if(data != null){
				if(data instanceof XPSChannel){
					XPSChannel ch = (XPSChannel)data;
					if(ch.uiParams != null){
						// The "showNavgationBar" key, spelled as it stands, wins. When it is
						// missing, the result is the inverse of "hideNavigationBar", which itself
						// defaults to !defaultShow. With defaultShow true and neither key set,
						// hide is false, so show is true. Non-home data always shows the bar.
						shownav = ch.uiParams.getBoolean("showNavgationBar",
								ch.uiParams.getBoolean("hideNavigationBar", !defaultShow)
								? false : true);
					}
				}

			}
		}
		else{
			shownav = true;
		}
		if(shownav){
			mImpl.refreshNavBar();
		}

		return shownav;
	}

public void showToast(String message){
	mImpl.showToast(message);
}
public void showMessage(String values) {
	mImpl.showErrorDialog(values);
}

public void showMessage(int id) {
	mImpl.showErrorDialog(getResources().getString(id));
}

public NavigationBar getNavBar(){
	return mImpl.getNavBar();
}



}
