/*
 * Tab-host counterpart of BaseActivity, with the same ActivityDelegate lifecycle, dialog and
 * redirect-to-Launch handling. The back key first pops the current tab's own navigation stack,
 * read from the "x_navpath" intent extra, before the delegate's interception applies. Plain
 * intents are routed into the delegate's nav path, and setCallDepth stamps "x_call_depth" on
 * outgoing intents. refreshCurrent forwards a refresh to the current child when it is a
 * BaseActivity, and animateTabSelector moves the indicator view under the selected tab.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.XpsStringIds;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.TopTabActivity;
import com.lorrazo.xps.bar.NavigationBar;
import com.lorrazo.xps.support.UiHelper;

/**分页活动基类
 */
public abstract class BaseTabActivity extends TabActivity implements XPSDataListener, BaseActivityWrapper {
	protected ActivityDelegate activityImpl;
	/** 皮肤索引字符串 */
	protected  String skinKey = null;
	
	/** 皮肤 */
	protected  XUiSkin uiSkin = null;
	
	/** 提供所使用的Activity代理类*/
	@Override
	public ActivityDelegate getImpl(){ return this.activityImpl; }
	
	/**返回是否需要预先准备导航栏
	 * @return  默认false
	 */
	@Override
	public boolean onPrepareNavBar(){return false;}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate so that it applies when the window is created.
	    setTheme(XpsStringIds.stringId);
		super.onCreate(savedInstanceState);
		
		if (!XPSService.getInstance().isOpened()) {
			XLog.getLog().error("Service not opened!");
			super.startActivity(new Intent(this, Launch.class));
			finish();
			return;
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		activityImpl = new ActivityDelegate(this, this);	
		activityImpl.checkServiceReady();
	}

	@Override
	protected void onStart(){
		super.onStart();
		activityImpl.runStartupScript();

	}

    @Override
    protected void onResume() {
       XPSStat.onResume(activityImpl.activity);
       super.onResume();
    }

	@Override
    protected void onPause() {
       activityImpl.onPause();
       super.onPause();
    }
	

	@Override
	protected void onDestroy() {
		if (activityImpl != null) {
			activityImpl.onDestroy();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dlg = activityImpl.createDialog(id);
		if (dlg == null) return super.onCreateDialog(id);
		return dlg;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Interception is decided for every key, but it is used only for back.
		boolean originFired = activityImpl.shouldInterceptBack(keyCode);
		boolean superCalled = false;

		if (KeyEvent.KEYCODE_BACK == keyCode){
			//优先在当前标签页的导航栈内后退
			Activity activity = this.getCurrentActivity();
			if (activity != null) {
				// A stack with more than one entry is popped and the key is consumed. A
				// single-entry or missing stack falls through to the delegate's handling.
				TabStack navPath = (TabStack) activity.getIntent().getSerializableExtra("x_navpath");
				if (navPath!=null && navPath.getStackSize()>1){
					navPath.pop();
					return true;
				}
			}
			// On home data, the dialog is shown and false is returned. A back press that is not
			// intercepted also returns false without calling super.
			if (originFired) {
				if (activityImpl.isHomeData()) {
					showDialog(90002);
					originFired = false;
				} else {
					superCalled = super.onKeyDown(keyCode, event);
				}
			}
		}else{
			superCalled = super.onKeyDown(keyCode, event);			
		}

		return superCalled;
	}
	
	/** {@inheritDoc} */
	@Override
	public void dataDidFail(XException e) {
		// The busy state is cleared with a false pull-header flag.
		activityImpl.getNavBar().setBusyState(false, false);
		/* Generates an alert. */
		UiHelper.obtain().showError(this, e);
	}
	

	/** {@inheritDoc} 
	 */
	@Override
	public void dataDidFinish(int size) {
		activityImpl.getNavBar().setBusyState(false, false);
	}
	
	
	@Override
	public void startActivity(Intent intent){
		// Any intent without an action is routed; there is no "x_call_outer" or MediaActivity
		// check here.
		if(intent.getAction()== null) {
			TabStack navPath = activityImpl.getNavPath();
			
			if (navPath != null && navPath.getActivityGroup() != null){
				if (intent.getComponent().getClassName().equals(TopTabActivity.class.getName())) {
					super.startActivity(intent);
					return;
				}
				setCallDepth(intent);
				navPath.launchIntent(intent);
			}else{
				super.startActivity(intent);
			}			
		}else
			super.startActivity(intent);
		
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(activityImpl != null){
			// The child receives its call depth and this activity's title as extras.
			setCallDepth(intent);
			intent.putExtra("x_call_title", this.getTitle());
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish(){
		if (activityImpl != null) 
			activityImpl.clearDataHash();
		
		super.finish();
	}

	public final XPSData getData(){
		return activityImpl.getData();
	}

	

	public final boolean refreshCurrent(Object item){

		// Only a current child that is a BaseActivity is refreshed; otherwise the result is false.
		Activity act = this.getLocalActivityManager().getCurrentActivity();
		if(act == null)
			return false;

		if(act instanceof BaseActivity){
			return ((BaseActivity)act).refreshData(item);
		}

		return false;
	}


	/**显示导航栏*/
	public final void  showNavbar(){
		activityImpl.refreshNavBar();
	}
	
	public final NavigationBar getNavBar(){
		return activityImpl.getNavBar();
	}

	private void setCallDepth(Intent intent){
		// Inside a tab chain, the depth is fixed at 2. Otherwise it is this activity's depth plus
		// 1, with a default of 1: an intent launched with depth 3 gets 4, and one with no extra
		// gets 2.
		if (activityImpl != null && activityImpl.isInTabChain()){
			intent.putExtra("x_call_depth", 2);
		}else{
			intent.putExtra("x_call_depth", getIntent().getIntExtra("x_call_depth", 1)+1);
		}
	}
	
	public final void animateTabSelector(TabHost longTabBar, boolean animate){
        View dummyView = longTabBar.findViewById(R.id.tabIndicator);
        // Nothing moves unless the indicator view is present and visible.
        if (dummyView != null && dummyView.getVisibility()==View.VISIBLE) {
            View tabSelector = longTabBar.getTabWidget().getChildTabViewAt(longTabBar.getCurrentTab());
            if (tabSelector != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)dummyView.getLayoutParams();
                int fromXDelta = mlp.leftMargin;
                // A width of 0 means the indicator is not laid out yet. Its width becomes the
                // display width divided by the tab count, for example 480/4 = 120, and the margin
                // grows by half of the tab width minus the current indicator width.
                if (dummyView.getWidth() <= 0) {
                    mlp.width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth()/longTabBar.getTabWidget().getTabCount();
                    int dummyW = dummyView.getMeasuredWidth();
                    int tabIndex = longTabBar.getCurrentTab();
                    tabIndex = mlp.leftMargin;
                    mlp.leftMargin = mlp.leftMargin + (tabSelector.getWidth()-dummyView.getWidth())/2;
                } else {
                    // Once laid out, the indicator takes the selected tab's window x position and
                    // width.
                    int loc[] = new int[2];
                    tabSelector.getLocationInWindow(loc);

                    mlp.width = tabSelector.getWidth();
                    mlp.leftMargin = loc[0];
                }
                
                if (animate) {
                    // The animation starts at the old margin relative to the new one and slides to
                    // 0. For example, a margin change from 0 to 120 starts at -120. The new params
                    // go to the listener instead of being set here.
                    Animation a = new TranslateAnimation(fromXDelta-mlp.leftMargin, 0, 0, 0);
                    a.setDuration(300); 
                    a.setRepeatCount(0); 
                    dummyView.setAnimation(a);
                    a.startNow();
                    a.setAnimationListener(new TabAnimationListener(this, dummyView, mlp));
                } else {
                    dummyView.setLayoutParams(mlp);
                }
            }
        }

	}

}
