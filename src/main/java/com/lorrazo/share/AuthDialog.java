/*
 * Shows a full-screen, translucent, untitled dialog holding a JavaScript-enabled WebView for an
 * authorization page, with a close icon layered above it in a FrameLayout. A URL already in
 * currentUrl is loaded at once; otherwise, when a provider is present, AuthDialogStarter runs 100
 * ms later. AuthWebViewClient drives the WebView, the back key reports a cancel to the listener,
 * and dismissing also closes the progress dialog built in onCreate.
 */
package com.lorrazo.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.xps.R;

public final class  AuthDialog extends Dialog { 

	WebView webView;  
	FrameLayout frameLayout; 
	ImageView closeButton;
	
	ShareProvider provider;
	AuthListener listener;
	
	ProgressDialog progressDialog;
	
	String successPrefix = null;
	String successMarker = null;
	boolean finished = false;
	String currentUrl = null;
 
	public AuthDialog(Context context, ShareProvider provider,String successPrefix,  AuthListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		 this.provider = provider;
		 this.successPrefix = successPrefix;
		 this.listener = listener;
	}

	/**
	 * The trailing byte argument only makes this signature differ from the prefix constructor;
	 * here successMarker is kept and successPrefix stays null.
	 */
	public AuthDialog(Context context, ShareProvider provider, String successMarker,
					  AuthListener listener, byte noUsePrefix) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.provider = provider;
		this.listener = listener; 
		this.successPrefix = null;
		this.successMarker = successMarker;
	}
	 
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 创建网络加载进式窗口
		this.progressDialog = new ProgressDialog( this.getContext() );
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setMessage( "Loading..." );
		
		// Window features must be requested before content is added, which is why this precedes
		// addContentView at the end of the method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 整体视图
		frameLayout = new FrameLayout( this.getContext() );
		// Button
		closeButton = new ImageView( this.getContext() );
		closeButton.setOnClickListener( new AuthDialogCloseListener(this) );
		// 关闭按钮的图标
		Drawable closeImage = this.getContext().getResources().getDrawable( R.drawable.closeIcon );
		closeButton.setImageDrawable( closeImage ); 
		
		// 暂时影藏
		closeButton.setVisibility( View.INVISIBLE );
		// 关闭按钮宽度的一半
		int crossWidth = closeButton.getDrawable().getIntrinsicWidth() / 2; 
		
		// WebView
		// 包含WebView的LinearLayout
		LinearLayout webViewLayout = new LinearLayout( this.getContext() );
		// WebView
		webView = new WebView( this.getContext() );
		webView.setVerticalScrollBarEnabled( false );
		webView.setHorizontalScrollBarEnabled( false );
		webView.setWebViewClient( new AuthWebViewClient(this) );
		webView.getSettings().setJavaScriptEnabled(true);
		// 加载授权页面
		if(this.currentUrl!=null){
			webView.loadUrl( this.currentUrl );
		}
		
		// 添加至frameLayout
		webView.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		webView.setVisibility( View.INVISIBLE ); 
		webView.getSettings().setSavePassword(false);
		
		// layout的边距由crossWidth计算,单位像素px
		webViewLayout.setPadding( crossWidth / 2 , crossWidth , crossWidth / 2 , 1);
		// With a 40 px close icon, crossWidth is 20, so the padding above keeps the WebView 10 px
		// in from each side and 20 px from the top, leaving room for the close icon at the
		// FrameLayout's top-left.
		webViewLayout.addView( webView );  
		frameLayout.addView( webViewLayout ); 

		// 没有授权URL时延迟取得并加载
		if(this.currentUrl==null && this.provider!=null){
			// Posted through the WebView's queue; with neither a URL nor a provider the WebView
			// stays empty.
			webView.postDelayed(new AuthDialogStarter(this), 100);
		} 
		// 添加关闭按钮
		frameLayout.addView( closeButton , new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ); 
	 
     	this.addContentView( frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
	}
	 
	
	/**
     * Handle the back-key.
     */
	@Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// The listener is told before the default back handling runs, so it must be non-null.
			this.listener.onCancel(); 
		}
		return super.onKeyDown( keyCode, event);
    }
	
	@Override
	public final void dismiss() { 
		this.progressDialog.dismiss();
		super.dismiss();
	}
}
