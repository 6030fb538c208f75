/*
 * Full-screen in-app browser for an ad's landing page. onCreate reads the serialized ad data from
 * the launch intent and reports the click. It then builds a web view above a five-button toolbar
 * with a centred progress spinner and loads the ad's link URL. AdWebViewClient toggles the spinner
 * and calls updateNavigationButtons after each page, and ToolbarClickListener acts on the buttons
 * by tag.
 */
package com.lorrazo.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrazo.ads.impl.AdData;
import com.lorrazo.ads.impl.AdTracker;
import com.lorrazo.util.AppUtils;

/**
 * 显示广告落地页的内置浏览器.
 */
public class XAdActivity extends Activity {
	/**
	 * Set from the intent extra in onCreate; no other method in this class writes it.
	 */
	AdData adData;

	WebView webView;
	ImageButton[] toolbarButtons;
	ProgressBar progressBar; // 进度条

	View.OnClickListener clickListener = new ToolbarClickListener(this);

	/** 创建activity时运行 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏显示．
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获取广告数据
		Intent intent = getIntent();
		// The launching code must put the serialized AdData under EXTRA_STREAM.
		adData = (AdData) intent.getSerializableExtra(Intent.EXTRA_STREAM);
		// 启动后上报点击
		new AdTracker().reportClick(adData);

		// 界面布局
		RelativeLayout rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		LinearLayout frameLayout = new LinearLayout(this);
		frameLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(frameLayout,
				new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		webView = new WebView(this);
		// Height 1 with weight 1 lets the web view take all the vertical space left after the
		// fixed 44 dp toolbar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.weight = 1;
		frameLayout.addView(webView, params);
		// 背景色为白色
		webView.setBackgroundColor(Color.WHITE);
		// 使滚动条有留边，而不是覆盖在内容上
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(true);
		// 为WebView注册WebView客户端
		webView.setWebViewClient(new AdWebViewClient(this, this));
		// 设置WebView可以执行JS
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseDoubleTree(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// 设置初始页面缩放比例
		webView.setInitialScale(15);
		// 启动HTML5特性，不支持时忽略
		try {
			// 启动DOM存储
			webView.getSettings().setDomStorageEnabled(true);
			// 数据存储
			webView.getSettings().setDatabaseEnabled(true);
			// HTML5应用缓存区
			webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
			// 获取缓存区内存路径
			String databasePath = getApplicationContext().getCacheDir()
					.getAbsolutePath();
			webView.getSettings().setAppCachePath(databasePath);
			// 启动缓存区
			webView.getSettings().setAppCacheEnabled(true);
			// 允许文件访问
			webView.getSettings().setAllowFileAccess(true);
			// 启动地理位置获取
			webView.getSettings().setGeolocationEnabled(true);
			webView.getSettings().setGeolocationDatabasePath(databasePath);
			// WebView用户交互支持
			webView.setWebChromeClient(new AdChromeClient(this));
		} catch (Throwable e) {
		}

		// 工具栏
		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		Drawable bg = new BitmapDrawable(AppUtils.loadAssetBitmap(getAssets(), "xadmob_bg_toolbar.png"));
		buttonBar.setBackgroundDrawable(bg);
		frameLayout.addView(buttonBar, new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 44)));

		// 工具栏按钮
		toolbarButtons = new ImageButton[5];
		ImageButton button = new ImageButton(this);
		button.setOnClickListener(clickListener);
		button.setImageBitmap(AppUtils.loadAssetBitmap(getAssets(), "xadmob_btn_prev.png"));
		toolbarButtons[0] = button;
		button = new ImageButton(this);
		button.setOnClickListener(clickListener);
		button.setImageBitmap(AppUtils.loadAssetBitmap(getAssets(), "xadmob_btn_next.png"));
		toolbarButtons[1] = button;
		button = new ImageButton(this);
		button.setOnClickListener(clickListener);
		button.setImageBitmap(AppUtils.loadAssetBitmap(getAssets(), "xadmob_btn_refresh.png"));
		toolbarButtons[2] = button;
		button = new ImageButton(this);
		button.setOnClickListener(clickListener);
		button.setImageBitmap(AppUtils.loadAssetBitmap(getAssets(), "xadmob_btn_share.png"));
		toolbarButtons[3] = button;
		button = new ImageButton(this);
		button.setOnClickListener(clickListener);
		button.setImageBitmap(AppUtils.loadAssetBitmap(getAssets(), "xadmob_btn_close.png"));
		toolbarButtons[4] = button;

		// All five buttons share one params object: 32 dp square, equal weight and centred.
		int width = AppUtils.dpToPx(this, 32);
		params = new LinearLayout.LayoutParams(width, width);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;
		for (int i=0; i<toolbarButtons.length; ++i) {
			button = toolbarButtons[i];
			button.setPadding(0, 0, 0, 0);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setTag(Integer.valueOf(i+1)); // 工具栏按钮的Tag为1－5
			button.setBackgroundDrawable(AppUtils.createStateDrawable());
			buttonBar.addView(button, params);
		}
		// Sets the initial back and forward state from a web view that has not loaded anything
		// yet.
		updateNavigationButtons();

		// 进度条
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		width = AppUtils.dpToPx(this, 48);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				width, width);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(progressBar, params2);

		// 让WebView加载指定URL，在加载完毕前显示进度
		String urlValue = adData.getLinkUrl();
		webView.loadUrl(urlValue);
	}

	/**
	 * Enables back and forward only when the web view has history in that direction. Called from
	 * onCreate and after each finished page.
	 */
	final void updateNavigationButtons() {
		AppUtils.setViewEnabled(toolbarButtons[0], webView.canGoBack());
		AppUtils.setViewEnabled(toolbarButtons[1], webView.canGoForward());
	}
}
