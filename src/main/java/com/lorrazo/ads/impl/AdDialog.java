/*
 * Shows an ad's click URL full screen in a WebView, with a five-button toolbar and a centred
 * progress spinner, sliding in from the bottom on show and out on dismiss. onCreate builds the
 * layout, loads the URL and reports the click through AdTracker. DialogWebViewClient,
 * DialogChromeClient and ToolbarClickListener each hold a reference back to the dialog and read or
 * drive its webView, progressBar and toolbarButtons fields. Page URL loads are routed through
 * handleUrl, which passes recognised or RTSP links to other activities instead of the WebView.
 */
package com.lorrazo.ads.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrazo.ads.AdSource;
import com.lorrazo.util.AppUtils;

import java.util.Locale;

public final class AdDialog extends Dialog {

	WebView webView;
	ProgressBar progressBar;
	/**
	 * Indexed 0 to 4 as back, forward, refresh, share and close. Each button's tag is its index
	 * plus 1, and ToolbarClickListener switches on that tag.
	 */
	ImageButton[] toolbarButtons;
	View.OnClickListener buttonListener = new ToolbarClickListener(this);

	AdData ad;
	AdSource listener;
	/**
	 * Top-level RelativeLayout set in buildLayout. buildLayout runs from onCreate during
	 * super.show(), before show animates this view.
	 */
	View root;

	/**
	 * 构造webview类对话框
	 */
	public AdDialog(Activity activity, AdSource host, AdData ad) {
		super(activity, android.R.style.Theme);
		this.setOwnerActivity(activity);
		this.listener = host;
		this.ad = ad;
	}

	public final void show() {
		if (this.listener.getListener() != null) {
			this.listener.getListener();
		}
		super.show();

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Starts the content one screen height below its place and slides it up into position over
		// 400 ms.
		TranslateAnimation aninmation = new TranslateAnimation(0, 0,
				dm.heightPixels, 0);
		aninmation.setDuration(400);
		this.root.startAnimation(aninmation);
	}

	public final void dismiss() {
		DisplayMetrics dm = this.getContext().getResources()
				.getDisplayMetrics();
		TranslateAnimation aninmation = new TranslateAnimation(0, 0, 0,
				dm.heightPixels);
		aninmation.setDuration(400);
		// Unlike show, this does not call super.dismiss. The dialog is passed to
		// DismissAnimationListener, and dismissNow is the path that closes it without animation.
		aninmation.setAnimationListener(new DismissAnimationListener(this));
		this.root.startAnimation(aninmation);
	}

	// 不带动画直接关闭对话框
	final void dismissNow() {
		super.dismiss();
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request no title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Must run before the URL is loaded, since it creates webView.
		this.buildLayout(this.getContext());

		String clickUrl = this.ad.getClickUrl();
		this.webView.loadUrl(clickUrl);
		this.webView.requestFocus();

		(new AdTracker()).reportClick(this.ad);
	}

	private void buildLayout(Context context) {

		// root layouts
		RelativeLayout dialog_layout = new RelativeLayout(context);
		this.setContentView(dialog_layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.root = dialog_layout;

		LinearLayout main_layout = new LinearLayout(context);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.setBackgroundColor(android.graphics.Color.BLACK);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		dialog_layout.addView(main_layout, rootParams);

		// content layouts
		this.webView = new WebView(context);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		contentParams.weight = 1; // 占满屏幕
		main_layout.addView(this.webView, contentParams);

		this.webView.setBackgroundColor(android.graphics.Color.WHITE);
		this.webView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setHorizontalScrollbarOverlay(true);

		this.webView.setWebViewClient(new DialogWebViewClient(this));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportZoom(true); // 支持缩放，默认为true。
		this.webView.getSettings().setUseDoubleTree(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setBuiltInZoomControls(true); // 设置内置的缩放控件。
		// Initial zoom of 15 percent; combined with the wide viewport, pages open zoomed out.
		this.webView.setInitialScale(15);
		
		// Any Throwable from one of these settings is swallowed, and the remaining calls in the
		// block are then skipped, including installing the chrome client.
		try {
		this.webView.getSettings().setDomStorageEnabled(true);
	    this.webView.getSettings().setDatabaseEnabled(true);
	    // 8 MB app cache limit (8*1024*1024 bytes).
	    this.webView.getSettings().setAppCacheMaxSize(8*1024*1024);  
	    String appCacheDir = this.getContext().getApplicationContext()
	            .getCacheDir().getAbsolutePath();
	    this.webView.getSettings().setAppCachePath(appCacheDir);
	    this.webView.getSettings().setAppCacheEnabled(true);
	    this.webView.getSettings().setAllowFileAccess(true);
	    this.webView.getSettings().setGeolocationEnabled(true);
	    // Geolocation data shares the app cache directory.
	    this.webView.getSettings().setGeolocationDatabasePath(appCacheDir);
	    this.webView.setWebChromeClient(new DialogChromeClient(this));
		}catch(Throwable e) {
			// 忽略不支持的设置
		}

		// toolbar layouts
		LinearLayout toolbar_layout = new LinearLayout(context);
		toolbar_layout.setOrientation(LinearLayout.HORIZONTAL);
		toolbar_layout
				.setBackgroundDrawable(new BitmapDrawable(AppUtils
						.loadAssetBitmap(context.getAssets(),
								"xadmob_bg_toolbar.png")));
		contentParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				AppUtils.dpToPx(context, 44));
		main_layout.addView(toolbar_layout, contentParams);

		// 按钮插入顺义从左到右
		this.toolbarButtons = new ImageButton[5];

		ImageButton toolbar_button = new ImageButton(context);
		toolbar_button.setOnClickListener(this.buttonListener);
		toolbar_button.setImageBitmap(AppUtils.loadAssetBitmap(
				context.getAssets(), "xadmob_btn_prev.png"));
		this.toolbarButtons[0] = toolbar_button;

		toolbar_button = new ImageButton(context);
		toolbar_button.setOnClickListener(this.buttonListener);
		toolbar_button.setImageBitmap(AppUtils.loadAssetBitmap(
				context.getAssets(), "xadmob_btn_next.png"));
		this.toolbarButtons[1] = toolbar_button;

		toolbar_button = new ImageButton(context);
		toolbar_button.setOnClickListener(this.buttonListener);
		toolbar_button.setImageBitmap(AppUtils.loadAssetBitmap(
				context.getAssets(), "xadmob_btn_refresh.png"));
		this.toolbarButtons[2] = toolbar_button;

		toolbar_button = new ImageButton(context);
		toolbar_button.setOnClickListener(this.buttonListener);
		toolbar_button.setImageBitmap(AppUtils.loadAssetBitmap(
				context.getAssets(), "xadmob_btn_share.png"));
		this.toolbarButtons[3] = toolbar_button;

		toolbar_button = new ImageButton(context);
		toolbar_button.setOnClickListener(this.buttonListener);
		toolbar_button.setImageBitmap(AppUtils.loadAssetBitmap(
				context.getAssets(), "xadmob_btn_close.png"));
		this.toolbarButtons[4] = toolbar_button;

		// 计算按钮重心按比例分布
		int padding = AppUtils.dpToPx(context, 44);
		int padding2 = (padding - AppUtils.dpToPx(context,
				32)) / 2;
		// One LayoutParams instance is shared by all five buttons; weight 1 spreads them evenly
		// across the toolbar width.
		contentParams = new LinearLayout.LayoutParams(padding, padding);
		contentParams.weight = 1; // 占满
		contentParams.gravity = Gravity.CENTER;
		for (int i = 0; i < this.toolbarButtons.length; i++) {
			toolbar_button = this.toolbarButtons[i];
			toolbar_button.setPadding(0, padding2, 0, padding2);
			toolbar_button.setScaleType(ScaleType.FIT_CENTER);
			// Tags run 1 to 5 and must match the cases in ToolbarClickListener.
			toolbar_button.setTag(i + 1);
			toolbar_button.setBackgroundDrawable(AppUtils
					.createStateDrawable());

			toolbar_layout.addView(toolbar_button, contentParams);
		}

		// Sets the initial enabled state of back and forward before any page has loaded.
		this.updateButtons();

		// progress bar
		this.progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyle);
		padding = AppUtils.dpToPx(context, 48);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				padding, padding);
		layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT); // 居中
		dialog_layout.addView(this.progressBar, layoutParams2);
	}

	/**
	 * Enables back and forward only when the WebView history allows it. Called once after layout
	 * and again after every finished page.
	 */
	final void updateButtons() {
		AppUtils.setViewEnabled(this.toolbarButtons[0],
				this.webView.canGoBack());
		AppUtils.setViewEnabled(this.toolbarButtons[1],
				this.webView.canGoForward());
	}

	/**
	 * Returns true when the URL was taken away from the WebView, and false to let the WebView load
	 * it. A null URL, or one shorter than 6 characters, is never handled.
	 */
	boolean handleUrl(String url) {
		if (url == null || url.length() < 6)
			return false;

		UrlHandler agent = new UrlHandler(this.getContext(), url);
		// Recognised URLs are consumed even when they are not external; only external ones are
		// opened from the owner activity.
		if (agent.canHandle()) {
			if (agent.isExternal()) {
				if (this.listener.getListener() != null) {
					this.listener.getListener();
				}
				agent.open(this.getOwnerActivity());
			}
			return true;
		} else {
			// RTSP链接交给外部播放器
			if (url.toLowerCase(Locale.getDefault()).startsWith("rtsp://")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					this.getOwnerActivity().startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this.getContext(), "No player.",
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			return false;
		}
	}

}
