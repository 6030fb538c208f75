/*
 * Shows a channel's web content in a WebView and routes media links and downloads to other
 * activities. onCreate sets up the view, and for web channels (uiType 8) it enables wide viewport,
 * zoom, storage and caching. It also builds an optional search bar, keeps or drops the toolbar,
 * wires the comment button and ad banner and, unless the search bar mode is 4, opens the data.
 * When the data finishes, dataDidFinish loads either the cached URL or the channel link, after
 * applyHeaders has folded configured HTTP headers into the user agent string. Search keywords are
 * appended to the channel link as a query parameter and loaded the same way. A paid result for
 * request code 1 reloads the page.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.pay.PayActivity;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseTabActivity;
import com.lorrazo.xps.base.TabStack;
import com.lorrazo.xps.bar.BarCallback;
import com.lorrazo.xps.bar.SearchBar;

import java.util.HashMap;
import java.util.Locale;

public class WebActivity extends BaseReader implements DownloadListener ,AdListener,BarCallback
{
	protected WebView webView = null;
	protected SearchBar searchBar = null;
	/**
	 * Cleared when the global content skin sets hidePageIndex.
	 */
	protected boolean showPageIndex = true;
	UrlInterceptor urlInterceptor = null;
	/**
	 * webMode is true only for channels of uiType 8. backImageSet makes the custom back icon get
	 * installed at most once.
	 */
	boolean backImageSet = false,webMode = true;
	/**
	 * Holds the WebView's user agent as first read, so each applyHeaders call builds on that value
	 * rather than on an already extended one.
	 */
	String userAgent = null;
	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (mImpl == null)
		{
			return;
		}
		if (getParent() != null && getParent() instanceof BaseTabActivity)
		{
			// Inside a tab activity the layout is inflated with the parent's inflater. A layout id
			// of 0 falls back to the default web layout.
			setContentView(LayoutInflater.from(getParent()).inflate(mActivityLayoutId == 0 ? R.layout.webActivity : mActivityLayoutId, null));
		} else
			setContentView(mActivityLayoutId == 0 ? R.layout.webActivity : mActivityLayoutId);
		showNavbar();
		XPSChannel channel = (XPSChannel)getData();
		webMode = 8 == channel.uiType;
		WebView webView = (WebView) findViewById(R.id.webView);

		// An optional drawable named bg_webview is looked up by name. When present, it is set over
		// the image background color; otherwise a plain background color is used.
		int bgid = getResources().getIdentifier("bg_webview", "drawable", this.getPackageName());
		if (bgid != 0)
		{
			webView.setBackgroundColor(getResources().getColor(R.color.webImageBackground));
			webView.setBackgroundResource(bgid);
		} else
			webView.setBackgroundColor(getResources().getColor(R.color.webBackground));
		
		webView.setScrollBarStyle(
				WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled( false);
		webView.setHorizontalScrollbarOverlay(true );
		webView.setWebViewClient(new WebActivityViewClient(this,this));
		webView.setWebChromeClient(new WebActivityChromeClient(this));
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(this);
		
		webView.getSettings().setSupportZoom(true);
			
		if(webMode){
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
			// The initial scale is given in percent, so 15 starts the page zoomed far out.
			webView.setInitialScale(15);
			// If any call here throws, the rest of this block is skipped and the Throwable is
			// ignored, so onCreate still continues.
			try{
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setDatabaseEnabled(true);
				webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
				String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
				webView.getSettings().setAppCachePath(appCachePath);
				webView.getSettings().setAppCacheEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setGeolocationEnabled(true);
				webView.getSettings().setGeolocationDatabasePath( appCachePath);
				
			}catch(Throwable t){
			}
		}
		if(channel.uiParams!=null){
			// The title comes from the channel unless titleSource is true. Web channels without
			// parameters also take it from the channel.
			titleFromChannel = !channel.uiParams.getBoolean("titleSource", false);
			if(webMode){
				if(   channel.uiParams.getInt("searchBar",0)>0){
					searchBar = new SearchBar();
					searchBar.createView(getImpl(), 1) ;
					searchBar.setListener(this); 
				}
			}
		}else if(webMode){
			titleFromChannel = true;
		}
		this.webView = webView;
		XUiSkin  rootSkin = XPSService.getInstance().getConfig().getUiSkin("Global/ContentProperty") ;
		XUiSkin skin2 = rootSkin==null?null:rootSkin.getContainer("useToolbar");
		initToolbar(skin2);
		
		// The toolbar is kept only when the intent asks for it and there is no navigation path.
		// Otherwise it is hidden and set to null, and onPrepareNavBar reads that null to attach
		// its back listener.
		if(toolbar!=null &&  getIntent().getBooleanExtra("toolbar", false) && getImpl().getNavPath()==null ){
			// the toolbar stays visible
		}else if(toolbar!=null){
			toolbar.setBarVisibility(View.GONE); 
			toolbar = null; 
		}
		
		if(rootSkin!=null){
			if(rootSkin.hasAttribute("contentBackgroundColor")){
				webView.setBackgroundColor(rootSkin.getColor("contentBackgroundColor"));
			}
			
			showPageIndex = !rootSkin.getBoolean("hidePageIndex",false );
		}
		
		if(getIntent().getBooleanExtra("comment", false)){
			getNavBar().setRightButton(null, R.drawable.commentButton);
			getNavBar().setRightButtonListener(commentClickListener);
		}
		
		if(webMode){
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			setUpdateIndicator(true);
			// With search bar mode 4 no data is opened here, so the page first loads when
			// onItemChanged supplies a keyword.
			if( channel.uiParams==null || 4!= channel.uiParams.getInt("searchBar",0))
				openData();
		}
		
		if (toolbar!= null){
			View viewComment = toolbar.findChildView(R.id.comment);
			if(viewComment!=null ){
				// The comment view is shown only for a non-empty comment URL.
				if(channel.commentUrl!=null&&channel.commentUrl.length()>0)
					viewComment.setVisibility(View.VISIBLE);
				else
					viewComment.setVisibility(View.GONE);
			}
		}
		
		// The banner is created once. onAdLoaded shows it and then detaches this activity as its
		// listener.
		if(adController==null ){
			adController = getImpl().createAdView( channel);
			if(adController!=null)
				adController.setListener( this); 
		}
		// Channels that take input make the window resize for the soft keyboard, using the tab
		// group's window when there is one.
		if(channel.extProps!=null && channel.extProps.getBoolean("has_input")){
			TabStack tabStack = getImpl().getNavPath();
	        if(tabStack!=null && tabStack.getActivityGroup()!=null){
	        	tabStack.getActivityGroup().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        }else{
	        	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        }
		}
	}
	View.OnClickListener commentClickListener = new WebFormClickListener(this);
	boolean pendingFlag = false;
	
	@Override
	public boolean onPrepareNavBar()
	{
		XPSChannel channel = (XPSChannel)getData();
		boolean hideNavigationButton = channel.uiParams!=null && channel.uiParams.getBoolean("hideNavigationButton");
		// The toolbar back listener is used only without a toolbar, with navigation buttons
		// enabled and with a left button present; otherwise the back listener is cleared.
		if( toolbar==null && !hideNavigationButton)
		{
			if(getNavBar().hasLeftButton()){
				getNavBar().setBackListener(toolbarClickListener);
			}
		}else {
			getNavBar().setBackListener(null);
		}
			// A skin back image replaces the back listener with one that acts on the WebView, and
			// it is enabled only while the WebView has history.
			if(!hideNavigationButton && !backImageSet ){
				XUiSkin skin = channel.getSkin();
				if(skin!=null){
					if(skin.hasAttribute("webBackImage")){
						backImageSet =true;
						getNavBar().setBackIcon( new  BitmapDrawable(getResources(), skin.getBitmap("webBackImage") ));
						getNavBar().setBackListener(new WebBackClickListener(this)); 
						getNavBar().setBackEnabled( null !=webView && webView.canGoBack());						  
					}
				}
			}
		 
		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onPause(){
		// Loading is stopped before the base pause, and any ad banner is dismissed afterwards.
		if(null!=webView)
			webView.stopLoading();
		super.onPause();
		if(adController!=null){
			adController.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only request code 1 combined with the paid result reloads the page.
		if(PayActivity.RESULT_PAID == resultCode && 1 == requestCode){
			webView.reload();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void dataDidFinish(int ret)
	{ 
		if (ret == 0) {
			setUpdateIndicator(false);
		}
		XPSChannel channel = (XPSChannel)getData();
		if(8 == channel.uiType){
			// A cacheable channel loads its cache URL only on success. An uncached link has its
			// headers applied first, because the user agent must be set before loadUrl.
			if(channel.canCache()){
				if(ret == 0)
					webView.loadUrl(channel.getCacheUrl( ));
			}else
			{
				if(channel.link!=null){
					applyHeaders(channel.link);
					webView.loadUrl(channel.link);
				}
			}
		}

	}
	
	
	@Override
	public boolean refreshData(Object sender)
	{
		XPSChannel channel = (XPSChannel)getData();
		if(  8 ==channel.uiType){ 
			// A cacheable channel still on its first page goes through the base refresh; any other
			// web page just reloads. Returning false leaves other channel types to the caller.
			if(channel.canCache() && !webView.canGoBack()){
				super.refreshData(sender);
			}else
				webView.reload();
			return true;
		}
		return false;
	}
	
	@Override
	protected final String getShareLink(){
		// Shares the WebView's current URL, which may differ from the channel link after
		// navigation.
		return webView.getUrl();
	}
	
	@Override
	void onViewClick(View view){
		// After a refresh or a WebView click, the view is still checked for back and forward
		// below, and any other id is passed to the base handler.
		if(R.id.refresh == view.getId() ){
			refreshData(view);
		}
		else if(webView == view){
			toggleToolbar();
		}
		
		int id = view.getId();
		if (R.id.back==id)
			webView.goBack();
		else if (R.id.forward==id)
			webView.goForward();
		else
			super.onViewClick(view);
	}
	
	boolean titleFromChannel = false;
	  
    /**
     * Returns true when the URL has been consumed. URLs shorter than 6 characters are never
     * handled. The interceptor is created lazily and gets the first chance.
     */
    final boolean handleMediaUrl(String url){
    	if(url!=null && url.length()>=6){
    		if(urlInterceptor==null)
    			urlInterceptor = new UrlInterceptor(this);
    		if(urlInterceptor.handleUrl( url,  currentData ))
    			return true;
        	if(XPSMedia.isMedia(url)){
        		boolean inList = false;
        		XPSMedia media = new XPSMedia();
        		if(currentData!=null)
        			media.title = currentData.getTitle();
        		else if(getData()!=null)
        			media.title = getData().getTitle();
                media.setUrl(url);
                
        		// Inside a list (no current item, data type 1, and no navigation path or more than
        		// one entry on it), the media activity replaces this one. Otherwise it is started
        		// for result with request code 0.
        		if(currentData==null && 1 == getData().getDataTypeId() && (getImpl().getNavPath() == null || getImpl().getNavPath().getStackSize() > 1)){
        			inList = true;
        		}
        		if(inList){
        			startActivity(new XPSDataIntent(this, media));
        			back();
        		}else
        			startActivityForResult(new XPSDataIntent(this, media), 0);
        		return true;
        	}else if(url.toLowerCase(Locale.getDefault()).startsWith("rtsp://")){
        		try{
        			// rtsp links go to any activity that can view them, with request code 1. A
        			// failure to start one shows an error toast, but the URL still counts as
        			// handled.
        			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 1);
        		}catch(Exception e){
        			Toast.makeText(this, R.string.errorMedia, Toast.LENGTH_LONG).show();
        		}
        		return true;
        	}
    	}
    	return false;
    }
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		  
		XLog.getLog().debug("onDownloadStart: " +url);
		XLog.getLog().debug(contentDisposition+"\t"+mimetype);
		 
	    boolean inList = false;
	    XPSMedia media = new XPSMedia();
	    if(currentData!=null)
	    	media.title = currentData.getTitle();
	    else if(getData()!=null)
	    	media.title = getData().getTitle();
    	media.setUrl(url);
    	// A download of the channel's own link from a list channel replaces this activity; any
    	// other download starts the media activity for result.
    	if(currentData==null && 1 ==getData().getDataTypeId() && url.equals(((XPSChannel)getData()).link))
    		inList = true;
    	if(inList){
			startActivity(new XPSDataIntent(this, media));
			back();
		}else
			startActivityForResult(new XPSDataIntent(this, media), 0);
	}

	// extra request headers are appended to the user agent string
	final void applyHeaders(String url){
		// For example, user agent "UA" and the header X-A: 1 produce "UA\r\nX-A: 1". A configured
		// User-Agent header is skipped whenever an agent was read. A non-empty token is added last
		// as "XWtoken:" followed by the token, with no space.
		HashMap<String, String> headers = XPSService.getInstance().getConfig().getHttpParams().getHeaders(url);
		if(headers!=null && headers.size()>0){
			if(userAgent==null)
				userAgent = webView.getSettings().getUserAgentString();
			
			StringBuilder builder = new StringBuilder(128);
			builder.append(userAgent);
			for(String key: headers.keySet()){
				if(userAgent!=null&& key.equalsIgnoreCase("User-Agent"))
					continue;
				if(builder.length()>0)
					builder.append("\r\n");
				builder.append(key);
				builder .append(": ");
				builder.append(headers.get(key));
			}
			String xWtoken = XPSService.getInstance().getConfig().getXWtoken();
			if(xWtoken!=null && xWtoken.length()>0){
				builder.append("\r\n");
				builder.append("XWtoken");
				builder.append(':');
				builder.append(xWtoken);
			}
			webView.getSettings().setUserAgentString(builder.toString());
		}
	}
	
	protected UrlFilter toolbarHelper = null;
	
	@Override
	public final void onItemSelected(String keyword) {
		onItemChanged(keyword);
	}
	
	@Override
	public final void onItemChanged(String keyword){
		if(keyword!=null){
			String url = ((XPSChannel)getData()).link;
			if(url.lastIndexOf('?')>0)
				url += "&keyword="+ Uri.encode(keyword);
			else
				url += "?keyword="+ Uri.encode(keyword);
			
			applyHeaders(url);
			webView.loadUrl(url);
		} 
	}
	 
	private AdBanner adController;
	@Override
	public final void onAdLoaded(AdSource source) {
		((AdBanner)source).show( (Activity) this);
		// Clearing the listener keeps later loads from calling back into this activity.
		adController.setListener( (AdListener)null);
	}
}
