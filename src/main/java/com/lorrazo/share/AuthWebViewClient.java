/*
 * Watches navigation in the auth dialog's web view for the success redirect. A URL succeeds when
 * it starts with a non-empty successPrefix, which passes the whole URL on, or when it contains
 * successMarker, which passes the text from the marker onward. On success the listener gets
 * onSuccess, the dialog closes, and finished makes later callbacks skip these checks. Before that,
 * each page start shows the progress dialog, and each page finish hides it and reveals the web
 * view and close button.
 */
package com.lorrazo.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.xlib.util.XLog;

final class AuthWebViewClient extends WebViewClient {

	final AuthDialog dialog;
	
	AuthWebViewClient(AuthDialog dialog) {
		super(); 
		this.dialog = dialog;
	}  

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Starts true, so once finished every navigation is blocked; only an unmatched URL before
		// finishing returns false and loads normally.
		boolean result = true;
		if(!dialog.finished){
		XLog.getLog().debug("AuthDialog.shouldOverrideUrlLoading: " + url);
		boolean success = true;
		// 到达成功URL时回调结果
		if(dialog.successPrefix!=null && dialog.successPrefix.length()>0 && url.startsWith(dialog.successPrefix)) {
			dialog.listener.onSuccess( url );
		}else if(dialog.successMarker!=null && url.indexOf(dialog.successMarker)>=0){
			int index = url.indexOf(dialog.successMarker);		
			// For example, marker "code=" in "x?code=42" passes "code=42".
			dialog.listener.onSuccess( url.substring(index) );
		}else{
			result = false;
			success = false;
		} 
		
		if(success){ 
			// 取消对话框
			dialog.dismiss(); 
			dialog.finished = true;
		} 
		}
		return result;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Load errors pass the description to the listener, then close the dialog.
		dialog.listener.onError(description);
		dialog.dismiss();
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(!dialog.finished){
		XLog.getLog().debug("AuthDialog.onPageStarted: " + url);
		boolean success = true;
		// 到达成功URL时回调结果
		if(dialog.successPrefix!=null && dialog.successPrefix.length()>0 && url.startsWith(dialog.successPrefix)) {
			dialog.listener.onSuccess( url );
		}else if(dialog.successMarker!=null && url.indexOf(dialog.successMarker)>=0){
			int index = url.indexOf(dialog.successMarker);		
			dialog.listener.onSuccess( url.substring(index) );
		}else{
			success = false;	
		}
		
		if(success){
			// 停止加载Url
			view.stopLoading();
			// 取消对话框
			dialog.dismiss(); 
			dialog.finished = true;
		}else{
		super.onPageStarted(view, url, favicon);
			dialog.progressDialog.show(); 
		}
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(!dialog.finished){
			dialog.progressDialog.dismiss();
			dialog.frameLayout.setBackgroundColor( Color.TRANSPARENT );
			dialog.webView.setVisibility( View.VISIBLE );
			dialog.closeButton.setVisibility( View.VISIBLE ); 
		}
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
		// Any SSL error cancels the load instead of proceeding.
		handler.cancel();
	}
}
