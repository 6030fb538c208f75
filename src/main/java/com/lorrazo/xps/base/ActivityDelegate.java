/*
 * Shared page logic that activities delegate to: it reads the navigation path and page data lazily
 * from the launching Intent's extras, pushes the activity onto that path, opens and closes the
 * data, and builds the navigation bar, dialogs, ads and template views. It also stamps outgoing
 * Intents with the call title and depth. The constructor registers a CloseReceiver for the
 * TO_CLOSE local broadcast, and unregisterCloseReceiver undoes that; it is reached from
 * clearDataHash or from the receiver itself. initWindow dereferences the service config that
 * checkServiceReady first checks for null. onPause, onResume and onDestroy are meant to be called
 * from the matching activity callbacks.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdManager;
import com.lorrazo.ads.AdSize;
import com.lorrazo.ads.AdTargeting;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.activity.SettingActivity;
import com.lorrazo.xps.activity.XPSScript;
import com.lorrazo.xps.bar.NavigationBar;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;

/**
 * Activity的公共实现：管理导航路径、页面数据、导航栏、对话框，
 * 并通过{@link CloseReceiver}接收关闭页面的广播。
 */
public final class ActivityDelegate {
    
    /**
     * The bound activity; its Intent supplies the navigation path, data and extras read by the
     * getters, and CloseReceiver finishes it directly.
     */
    Activity activity;
    /**
     * Listener used by refreshContent only when the activity is neither a BaseTabActivity nor a
     * BaseActivity.
     */
    XPSDataListener dataListener;

    /**
     * Set in the constructor and set to null once unregistering succeeds, so
     * unregisterCloseReceiver unregisters at most once.
     */
    private BroadcastReceiver closeReceiver = null;
	/**
	 * 导航栏，在getNavBar()中首次创建
	 */
	protected com.lorrazo.xps.bar.NavigationBar navBar;

    /**
	 * 从Intent中取出的导航路径
	 */
    protected TabStack navPath = null;
	/**
	 * 当前页面的数据
     */
    protected XPSData data = null;
    /**
     * True once openData or openLatestData opened the data; onDestroy closes the data only in that
     * case, and setData with a different object clears it.
     */
    protected boolean ownsData = false;
    /**
     * When true, onDestroy also closes the XPSService singleton.
     */
    protected boolean closeServiceOnExit = false;
    /**
     * Set by requestRefresh; makes canRefreshData return true even when the data itself cannot
     * refresh.
     */
    protected boolean refreshRequested = false;
    
    /**
     * Parallel lists: the runnable at index i belongs to the view at index i; addPendingRunnable
     * adds to both together, and onPause relies on their equal length.
     */
    private ArrayList<Runnable> pendingRunnables = null;
    private ArrayList<View> pendingViews = null;

    /**
     * 
     * {@link ActivityDelegate}类的构造函数
     * <p>保存activity和listener,注册关闭消息接收器</p>
     * @param activity 需要绑定的activity
     * @param listener XPSData数据的监听器
     * 
     */
    public ActivityDelegate(Activity activity, XPSDataListener listener) {
        super();
        this.activity = activity;
        dataListener = listener;
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within the app
        // with this action reach the receiver.
        closeReceiver = new CloseReceiver(this);
        //注册关闭消息接收器
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        manager.registerReceiver(closeReceiver, new IntentFilter("com.lorrazo.xps.TO_CLOSE"));
        XLog.getLog().debug("registerReceiver " + closeReceiver + " in " + activity);
        
        Intent intent = activity.getIntent();
        // An Intent carrying x_home clears the shared bitmap pool and resets click effects before
        // the page builds its UI.
        if (intent.getBooleanExtra("x_home", false)) {
        	XBitmapPool.getInstance().clear(false);
        	UiHelper.obtain().resetClickEffect();
        }
    }
    
    /**
     * 检查XPS服务是否就绪，并应用全局背景
     */
    public final boolean checkServiceReady() {
        TabStack stack = getNavPath();

    	// Push this activity when the stack is empty or its top entry belongs to another Intent,
    	// so a repeated call for the same Intent does not push it twice.
    	if (stack != null && 
    			(stack.getStackSize() <= 0 || stack.getTopIntent() != activity.getIntent())) {
    		stack.push(activity);
    	}
    	
		if (getData() != null) {
			activity.setTitle(getData().getTitle());
			if (getData() instanceof XPSChannel) {
				// Caching the template here lets createView and isLayoutAvailable skip the lookup.
				uiTemplate = ((XPSChannel)getData()).uiTemplate;
			}
		}

        // Returning false before initWindow matters, because initWindow calls getConfig() and
        // dereferences the result.
        if (XPSService.getInstance().getConfig() == null) {
            //Configuration missing
            XLog.getLog().error("Service not init!");
            return false;
        }
        
        initWindow();
        return true;
    }

    /**
     * 应用全局背景
     */
    public final void initWindow() {
        // SettingActivity is skipped; every other activity gets the global skin, when one is
        // configured, applied to its content view.
        if (SettingActivity.class.isInstance(activity) == false) {
	        XUiSkin skin = XPSService.getInstance().getConfig()
	        		.getUiSkin("Global/CommonProperty/globalBackground");
	        if (skin != null) {
	        	skin.setBackground(activity.getWindow().findViewById(android.R.id.content));
	        }
        }
    }

    /**
     * 更新导航路径顶部的标题，并在首页运行Intent中携带的脚本。脚本只运行一次。
     */
    public final void runStartupScript() {
		TabStack stack = getNavPath();
		// Only when this activity's Intent is on top, so the title, for example the one set from
		// the data in checkServiceReady, is copied into the matching stack entry.
		if (stack != null && stack.getTopIntent() == activity.getIntent() &&
				activity.getTitle() != null) {
			stack.setTopTitle(activity.getTitle().toString());
		}

        // The script runs only on the home page; removing the extra before execution keeps a later
        // call with the same Intent from running it again.
        if (isHomeData() && activity.getIntent().hasExtra("x_script")) {
        	XPSScript script = (XPSScript)activity.getIntent().getSerializableExtra("x_script");
        	activity.getIntent().removeExtra("x_script");
            if (script != null) {
            	script.execute(activity);
            }
        }
    }

    /**
     * 在onPause()中调用
     */
    public final void onPause() {
        // Removes each recorded runnable from the view it was posted to, so none of them fires
        // while the page is paused.
        if (pendingRunnables != null) {
            for (int i = 0; i < pendingRunnables.size(); i++) {
            	pendingViews.get(i).removeCallbacks(pendingRunnables.get(i));
            }
        }
        XPSStat.onPause(activity);
    }

    /**
     * 在onResume()中调用
     */
    public final void onResume() {
        XPSStat.onResume(activity);
    }


    /**
     * 在onDestroy()中调用
     */
    public final void onDestroy() {
        // Only data this delegate opened is closed; data that was never opened here or was
        // replaced via setData is left alone.
        if (ownsData == true && data != null && data.isOpened()) {
            data.close();
        }

        if (closeServiceOnExit == true) {
            XPSService.getInstance().close();
        }
    }

    /**
     * 注销关闭消息接收器。Intent 中可能会携带{@link DataCache}的HashCode，
     * 将其卸下，并释放该Hash索引的引用。
     */    
    public final void clearDataHash() {
        unregisterCloseReceiver();
        // A zero hash means there is none; after taking the entry, the extra is set to 0 so a
        // later call does not take the same hash again.
        int dataHash = activity.getIntent().getIntExtra("x_data_hash", 0);
        if (dataHash != 0) {
        	DataCache.takeData(dataHash);
        	activity.getIntent().putExtra("x_data_hash", 0);
        }
    }

    /**
     * 根据传入对话框id的不同，创建错误、退出或进度对话框
     */
    public final android.app.Dialog createDialog(int id) {
        Dialog dialog = null;
        // 90001 is the error dialog titled by dialogTitle, 90002 the exit confirmation, and 90003
        // a non-cancelable indeterminate progress dialog showing progressMessage; any other id
        // returns null.
        switch (id) {
	        case 90001:
	            dialog = new AlertDialog.Builder(activity)
	                    .setTitle(dialogTitle)
	                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
	                    .create();
	            break;
	        case 90002:
	            dialog = new AlertDialog.Builder(activity)
	                    .setTitle(activity.getResources()
	                    		.getString(com.lorrazo.xps.R.string.exit_dialog_title))
	                    .setMessage(com.lorrazo.xps.R.string.exit_dialog_message)
	                    .setPositiveButton(activity.getResources()
	                    		.getString(com.lorrazo.xps.R.string.exit_dialog_confirm), new ExitClickListener(this))
	                    .setNegativeButton(activity.getResources()
	                    		.getString(com.lorrazo.xps.R.string.exit_dialog_cancel), new CancelClickListener(this))
	                    .create();
	            break;
	        case 90003:
	        	ProgressDialog progress = new ProgressDialog(activity);
	            progress.setMessage(progressMessage);
	            progress.setIndeterminate(true);
	            progress.setCancelable(false);
	            dialog = progress;
	            break;
        }
        return dialog;
    }
    
    /**
     * Read by createDialog when the progress dialog is built; set by showProgressDialog.
     */
    protected String progressMessage;
    /**
     * Read by createDialog for the error dialog title; set by showErrorDialog.
     */
    protected String dialogTitle;

    /**
     * Returns false for the back key while a navigation path exists.
     */
    public final boolean shouldInterceptBack(int keyCode) {
        // For example, the back key with a navigation path gives false; the back key without a
        // path, or any other key, gives true.
        if (keyCode == KeyEvent.KEYCODE_BACK && getNavPath() != null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * 返回该声明类中的Activity类对象
     */
    public final Activity getActivity() {
    	return activity;
    }
    
    /**
     * 如果navPath为null将从Intent中取出navPath值
     */
	
    public final TabStack getNavPath() {
        if (navPath == null) {
            try {
                // If getExtras() returns null the resulting exception is swallowed, navPath stays
                // null, and the next call tries again.
                navPath = (TabStack)activity.getIntent().getExtras()
                		.getSerializable("x_navpath");
            } catch (Exception e) {
                // ignore exceptions
            }
        }
        return navPath;
    }

    /**
     * 如果data为null，检查Intent，取出data。
     * <p>如果Intent中有dataHash，尝试从{@link DataCache}中取出Data对象</p>
     */
	
    public final XPSData getData() {
        if (data == null) {
            try {
                Intent intent = activity.getIntent();
                int dataHash = intent.getIntExtra("x_data_hash", 0);
                // The cache entry is only peeked here, while clearDataHash takes it; the
                // serialized x_data extra is the fallback when there is no hash or no cached
                // entry.
                if (dataHash != 0) {
                    data = DataCache.peekData(dataHash);
                }
                if (data == null) {
                    data = (XPSData)intent.getSerializableExtra("x_data");
                }
            } catch (Exception e) {
                // ignore exceptions
            }
        }
        return data;
    }

    /**
     * Use this methods will disable the auto close of data.
     */
    public final void setData(XPSData data) {
        // Replacing the data with another object gives up ownership, so onDestroy closes neither
        // object; the old one is not closed here.
        if (ownsData == true && data != this.data) {
            ownsData = false;
        }
        this.data = data;
    }

    /**
     * 如果数据存在，用传入的标记和数据监听器打开数据
     * <p>flag为0时不传入标记</p>
     * @return boolean 数据存在并已打开时返回true
     */
    protected final boolean openData(int flag, XPSDataListener listener) {
        getData();
        if (data == null) {
            return false;
        } else {
            ownsData = true;

            // A flag of 0 means no flag, so the two-argument open is used.
            if (flag == 0) {
                data.open(0, listener);
            } else {
                data.open(0, flag, listener);
            }

            return true;
        }
    }
    
    /**
	 * 如果数据存在,则以刷新方式打开数据,如果不存在则返回false
     * @return boolean 数据存在并已打开时返回true
     */
    protected final boolean openLatestData(XPSDataListener listener) {
        getData();
        if (data == null) {
            return false;
        } else {
            ownsData = true;
            data.open(3, listener);
            return true;
        }
    }
    
    /** 
     *  @return boolean 刷新成功返回true,刷新失败返回false
     */
    public final boolean refreshContent(Object userTag) {
    	// Tab activities refresh their current tab and BaseActivity subclasses their own data;
    	// only other activities reopen the data with the constructor's listener.
    	if (activity instanceof BaseTabActivity) {
			return ((BaseTabActivity)activity).refreshCurrent(userTag);
    	} else if (activity instanceof BaseActivity) {
			return ((BaseActivity)activity).refreshData(userTag);
    	} else {
    		return openLatestData(dataListener);
    	}
    }

    /**
	 * 进行页面的回退操作
     * <p>如果存在历史堆栈则出堆一个项目,之后如果当前界面尚未结束则结束它</p>
     * <p>如果{@link TabStack}不存在则直接结束当前界面</p>
     */
    
    public final void navigateBack() {
        TabStack stack = getNavPath();
        // With more than one entry, this page's entry is popped before finishing; with a single
        // entry or no stack, the activity only finishes and the stack is left as is.
        if (stack != null && stack.getStackSize() > 1) {
            stack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        } else {
            activity.finish();
        }
    }

    /**
	 * 返回与页面相关的导航条,如果没有导航条则新建一个
     */
	
    public final boolean hasNavbar() {
        return navBar != null;
    }

    public final NavigationBar getNavBar() {
        if (navBar == null) {
            // Created lazily, so hasNavbar stays false until the first getNavBar call, and
            // updateNavBar does nothing before then.
            navBar = new NavigationBar(this);
        }
        return navBar;
    }
    
    /**
     * 将导航路径关联到导航栏,然后更新导航栏
     */
	
    public final void refreshNavBar() {
        // Attaching first means applyPageState in updateNavBar works against the current path.
        getNavBar().attach(getNavPath());
        updateNavBar();
    }

    /**
	 * 再次选中所在的标签页时, 导航栏重新显示本页
     */
    public final void onTabReselected() {
        refreshNavBar();
    }

    /**
	 * 通知更新导航栏
     */
    public final void updateNavBar() {
        if (navBar != null) {
            navBar.applyPageState(getNavPath(), getData());

            // Lets the activity adjust the bar after the page state has been applied to it.
            if (activity != null && activity instanceof BaseActivityWrapper) {
            	((BaseActivityWrapper)activity).onPrepareNavBar();
            }
        }
    }

    /**
	 * 以参数为消息短时间显示信息
     */
    public final void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }


    /**
	 * 以参数为消息资源短时间显示提示信息
	 */
    public final void showToastRes(int msgResId) {
        Toast.makeText(activity, msgResId, Toast.LENGTH_SHORT).show();
    }

    /**
	 * 设置标题后显示错误对话框
     */
    public final void showErrorDialog(String message) {
        dialogTitle = message;
        // Removing the dialog the activity kept from an earlier showing makes it call createDialog
        // again, so the new title is used.
        activity.removeDialog(90001); // built again with this message
        activity.showDialog(90001);
    }
    
    /**
	 * 设置消息后显示进度对话框
     */
    public final void showProgressDialog(String message) {
        progressMessage = message;
        activity.showDialog(90003);
    }

    
    /**
	 * 是否允许刷新数据
     */
	
    public final boolean canRefreshData() {
        return ((getData() != null && getData().canRefresh()) || refreshRequested);
    }

    /**
	 * 标记当前页面允许刷新
     */
	
    public final void requestRefresh() {
        refreshRequested = true;
    }

    /**
	 * 判断当前的数据是否是首页数据，是同一实例或数据相同则返回true
     */
	
    public final boolean isHomeData() {
        XPSData curData = getData();
        XPSData rootData = XPSService.getInstance().getHomeChannel();
        // False whenever the service has no home channel; otherwise true for the same instance or
        // when isEqualData matches.
        return (rootData != null && (rootData == curData || rootData.isEqualData(curData)));
    }

    public final boolean isInTabChain() {
        // Walks up through the BaseTabActivity that roots each navigation path until a delegate
        // holding home data is found; a link with no stack or with a different root ends the walk
        // with false.
        ActivityDelegate child = this;
        while (child.isHomeData() == false) {
            TabStack childStack = child.getNavPath();
            if (childStack != null && childStack.getRootActivityGroup() instanceof BaseTabActivity) {
                BaseTabActivity parent = (BaseTabActivity)childStack.getRootActivityGroup();
                child = parent.getImpl();
            } else {
                return false;
            }
        }
        return true;
    }

    public final boolean hasPreviousPage() {
        if (isHomeData()) {
            return true;
        } else if (activity.getIntent().getIntExtra("x_call_depth", 1) > 1) {
            return false;
        } else {
            TabStack stack = getNavPath();
            return (stack != null ? stack.isRootTab() : false);
        }
    }
    
    protected String uiTemplate = null;
    
    public final View createView(String attachGroup, ViewGroup parent) {
    	// The template is looked up again from the channel, because checkServiceReady may have run
    	// before any data was available.
    	if (uiTemplate == null && getData() != null && getData() instanceof XPSChannel) {
    		// try again
    		uiTemplate = ((XPSChannel)getData()).uiTemplate;
    	}
    	
    	if (uiTemplate == null) {
    		return null;
    	}
    	
    	return UiHelper.obtain().inflateTemplate(activity.getLayoutInflater(),
    			uiTemplate, attachGroup, parent);
    }
    
    public final boolean isLayoutAvailable(String attachGroup) {
    	if (uiTemplate == null && getData() != null && getData() instanceof XPSChannel) {
    		// try again
    		uiTemplate = ((XPSChannel)getData()).uiTemplate;
    	}
    	
    	if (uiTemplate == null) {
    		return false;
    	}
    	
    	// True only when the template has a layout for this attach group.
    	return UiHelper.obtain().hasUiTemplate(uiTemplate, attachGroup);
    }
    
    /**
     * Unregisters the close receiver once; also called from {@link #clearDataHash()}.
     */
    final synchronized void unregisterCloseReceiver() {
    	if (closeReceiver != null) {
        	// On failure the error is logged and closeReceiver stays set, so a later call tries
        	// again.
        	try {
            	XLog.getLog().debug("unregisterReceiver " + closeReceiver);
        		LocalBroadcastManager.getInstance(activity)
        			.unregisterReceiver(closeReceiver);
	            closeReceiver = null;
        	} catch (Throwable e) {
        		XLog.getLog().error("unregisterReceiver error: ", e);
        	}
    	}
    }

    /**
	 * 对没有action且非外部调用的Intent设置当前页面标题和呼叫深度;
	 * 否则移除外部调用标记
	 * @param intent 要启动的目标Intent
     */
    public final void prepareIntent(Intent intent) {
        // Internal launches get the current title and a call depth; an outer launch only has its
        // x_call_outer marker removed, so the marker is not passed on.
        if (intent.getAction() == null && intent.getBooleanExtra("x_call_outer", false) == false) {
            if (activity != null) {
                intent.putExtra("x_call_title", activity.getTitle());
            }
            setCallDepth(intent);
        } else {
            intent.removeExtra("x_call_outer");
        }
    }

    /**
     * 设置目标Intent的呼叫深度：在标签链中为2，否则为当前深度加1
     */
	
    public final void setCallDepth(Intent intent) {
        // For example, in a tab chain the target always gets 2; otherwise a page at depth 3 gives
        // 4, and a page without the extra counts as 1 and gives 2.
        if (isInTabChain()) {
            intent.putExtra("x_call_depth", 2);
        } else {
            if (activity != null) {
                int callDepth = activity.getIntent().getIntExtra("x_call_depth", 1);
                intent.putExtra("x_call_depth", callDepth + 1);
            }
        }
    }
    
    /**
	 * 根据频道的扩展属性创建广告条
	 * 	<p>启用关闭按钮，禁用重新加载，然后加载广告</p>
     */
    public final AdBanner createAdView(XPSChannel data) {
        AdBanner adBanner = null;
        if (data != null && data.extProps != null) {
            String adUnitId = data.extProps.getString("androidAdUnitId");
            // No ad, and a null return, unless the channel names a non-empty unit id and the ad
            // manager has an app id.
            if (adUnitId != null && adUnitId.length() > 0 && AdManager.getInstance().getAppId() != null) {
                // Full screen by default; SIZE_INTERSTITIAL selects SMART_RECTANGLE instead.
                AdSize adSize = AdSize.FULL_SCREEN;
                if ("SIZE_INTERSTITIAL".equals(data.extProps.getString("androidAdSize"))) {
                    adSize = AdSize.SMART_RECTANGLE;
                }
                adBanner = new AdBanner(activity, adSize, adUnitId);
                adBanner.enableCloseButton();
                adBanner.disableReload();
                adBanner.loadAd(new AdTargeting());
            }
        }
        return adBanner;
    }
    
    /**
	 * 记录视图与其Runnable，在onPause()中移除这些回调
     */
	
    public final void addPendingRunnable(View view, Runnable runnable) {
        // Null arguments are ignored so both lists stay aligned; the lists are created on first
        // use with room for two entries.
        if (view != null && runnable != null) {
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayList<Runnable>(2);
                pendingViews = new ArrayList<View>(2);
            }
            pendingRunnables.add(runnable);
            pendingViews.add(view);
        }
    }
}
