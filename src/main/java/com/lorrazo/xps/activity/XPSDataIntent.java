/*
 * Builds an Intent that opens the screen for a piece of XPS data, or an outside app, and later
 * starts it. The constructors choose the target through setTargetForData by data type and channel
 * settings, and pass data by storing it in DataCache under a hash put in "x_data_hash"; article
 * and some book children carry their parent and "x_index" instead. dataType and outerAppLauncher
 * then decide in launch whether to start an outside app, a plain intent or an activity for result.
 * Options under "x_inherit_option", such as the nav bar colour, are merged down from the launching
 * activity without overwriting keys already set.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.activity.custom.CcmhkHome;
import com.lorrazo.xps.activity.custom.WeatherActivity;
import com.lorrazo.xps.activity.custom.ZhgdHome;
import com.lorrazo.xps.base.DataCache;
import com.lorrazo.xps.support.UiHelper;
import com.lorrazo.xps.support.XWIntegration;

import java.io.Serializable;
import java.util.HashMap;

public class XPSDataIntent extends Intent implements Serializable {
	/**
	 * Type id of the data routed, or 0 when no data target was set; launch and launchForResult
	 * treat 0 as an empty or outside-app intent.
	 */
	int dataType = 0;
    /**
     * Set only when this intent was prepared as an open-app intent; launch then hands it to
     * XWIntegration.launchExternal.
     */
    private XWIntegration outerAppLauncher = null;
	
    /**
     * Routes child index of parent. Article children (type 2) go by the parent's contentType: 3
     * opens ImageReader, 8 WeiboReader, 4 a media item when mediaLink is set, 9 an outside app
     * when extProps exist, anything else the usual target. The parent and index are passed rather
     * than the child, so the reader looks the child up itself, as WeiboReader does.
     */
    public XPSDataIntent(Context context, XPSChannel parent, int index) {
    	// An out-of-range index or missing child list leaves an empty intent with dataType 0,
    	// which launch starts only if an action was set.
    	if (index >= 0 && parent.getChilds() != null && parent.getChilds().size() > index) {
            XPSData data = (XPSData)parent.getChilds().get(index);
            switch (data.getDataTypeId()) { 
                case 2:
                    if (3 == parent.contentType) {
                    	this.dataType = data.getDataTypeId();
                        this.setClass(context, ImageReader.class);
                    }
                    else if (8 == parent.contentType) {
                    	this.dataType = data.getDataTypeId();
                        this.setClass(context, WeiboReader.class);
                    } 
                    else if (4 == parent.contentType) {
                    	XPSArticle ar = (XPSArticle)data;
                        // With a mediaLink the article is replaced by a new XPSMedia holding its
                        // title and URL, routed and stored alone, and break skips the parent and
                        // index extras.
                        if (ar.mediaLink != null && ar.mediaLink.length() > 0) {
                            XPSMedia md = new XPSMedia();
                            md.title = ar.title;
                            md.setUrl(ar.mediaLink);
                            
                            this.setTargetForData(context, md);
                            this.putDataHash(md);
                            
                            break;
                        }
                        this.setTargetForData(context, data);
           	
                    }
                    else if (9 == parent.contentType) {
                        XPSArticle ar = (XPSArticle)data;
                        if (ar.extProps != null && ar.extProps.size() > 0) {
                        	XAttributeSet ps = ar.extProps;
                        	// Android-specific settings may sit in an "android" subset, which then
                        	// replaces the whole set.
                        	if (ps.hasAttribute("android"))                    	
                        		ps = ps.getSubset("android");
                            String url = ps.getString("appurl");
                            String url2 = ps.getString("link");
                            String params = ps.getString("params");
                            
                            if (params != null) {
                            	StringBuilder sb = new StringBuilder(url.length() + params.length() + 1);
                            	sb.append(url);
                            	if (url.indexOf('?') > 0)
                            		sb.append('&');
                            	else
                            		sb.append('?');
                            	sb.append(params);
                            	url = sb.toString();
                            }
                            
                            // This intent is handed to getOpenAppIntent with both URLs; setting
                            // outerAppLauncher makes launch send it to XWIntegration.
                            this.outerAppLauncher = new XWIntegration();
                            UiHelper.obtain().getOpenAppIntent(context, url, url2, this);
                            this.putExtra("x_call_outer", true);
                            
                            break;
                        }
                        this.setTargetForData(context, data);
                    }
                    else
                        this.setTargetForData(context, data);
                    
                    // Reached by every article branch that did not break early.
                    this.putDataHash(parent); // parent
                    this.putExtra("x_index", index);
                    break;
                case 6:
                    // Books whose download flag is not 1 travel with their parent and index like
                    // articles; flagged ones are stored alone.
                    if (1 != ((XPSBook)data).getDownloadFlag()) {
                    	this.setTargetForData(context, data);
                    	this.putDataHash(parent); // parent
                        this.putExtra("x_index", index);
                    }
                    else {
                    	this.setTargetForData(context, data);
                    	this.putDataHash(data);
                    }
                    break;
                default:
                	// Storing is skipped when setTargetForData returns true, which happens only
                	// after it has already stored a replacement media item.
                	if (!this.setTargetForData(context, data))
                		this.putDataHash(data);
                    break;
            }
    	}
        // else empty intent
    }

    public XPSDataIntent(Context context, XPSData data) {
        // A null item leaves an empty intent.
        if (data != null && !this.setTargetForData(context, data))
        	this.putDataHash(data);
    }

	/**
	 * Stores data in DataCache and puts the returned hash under "x_data_hash". If the data carries
	 * navigationBarBackgroundColor, that colour is added to this intent's "x_inherit_option" set,
	 * a new one when absent, so later launches pass it down.
	 */
	private void putDataHash (XPSData data) {
    	this.putExtra("x_data_hash", DataCache.retainData(data));
    	// set the option
    	if (data.extProps != null && data.extProps.hasAttribute("navigationBarBackgroundColor")) {
    		String navBarColor = data.extProps.getString("navigationBarBackgroundColor");
    		XAttributeSet ps;
    		if (this.hasExtra("x_inherit_option"))
    			ps = (XAttributeSet)this.getSerializableExtra("x_inherit_option");
    		else
    			ps = new XAttributeSet(2);
    		
    		ps.setAttribute("navigationBarBackgroundColor", navBarColor);
    		this.putExtra("x_inherit_option", ps);
    	}
    }
	
    /**
     * Sets dataType and the target class for data. It returns true only when it replaced a channel
     * by a media item and stored that item, so the caller must not store the original; every other
     * path returns false and leaves storing to the caller.
     */
    private boolean setTargetForData (Context context, XPSData data) {
    	this.dataType = data.getDataTypeId();
		switch (data.getDataTypeId()) {
    	case 1:
        	XPSChannel channel = (XPSChannel)data;
        	// When the caller is already a FormActivity, a type-16 channel falls through to the
        	// normal routing below instead of opening another form.
        	if (16 == channel.sourceType && !(context instanceof FormActivity)) { // prevent from loop
            	this.setClass(context, FormActivity.class);
        		break;
        	}
        	
        	boolean jumped = false;
        	XAttributeSet ps = channel.extProps;
        	// With checkAppInstalled, an android URL that yields an open-app intent marks this
        	// intent for an outside app; otherwise it takes an empty XPSArticle's route with the
        	// openArticleID value under "x_target". Either way the uiType switch is skipped.
        	if (ps != null && ps.hasAttribute("checkAppInstalled")) {
        		String url = ps.getString("checkAppInstalled/android");
        		if (url != null && url.length() > 0 && UiHelper.obtain().getOpenAppIntent(context, url, null, this) != null) {
                    this.outerAppLauncher = new XWIntegration();
					jumped = true;
        		}
        		else {
        			// open inner article
        			this.setTargetForData(context, new XPSArticle());
        			this.putExtra("x_target", ps.getString("openArticleID"));
        			jumped = true;
        		}
        	}
        	
        	if (!jumped) {
	            // uiType picks the screen; a subUIType in uiParams swaps in ZhgdHome or CcmhkHome
	            // for types 3 and 4.
	            switch (channel.uiType) {
	            case 3:
	                this.setClass(context, SquaresActivity.class);
	                if (channel.uiParams != null && "zhgd_new_style".equals(channel.uiParams.getString("subUIType")))
	                	this.setClass(context, ZhgdHome.class);
	                break;
	            case 4:
	                this.setClass(context, GridActivity.class);
                    if (channel.uiParams != null && "CCMHK_home".equals(channel.uiParams.getString("subUIType")))
                        this.setClass(context, CcmhkHome.class);
	                break;
	            case 6:
	                this.setClass(context, PictureActivity.class);
	                break;
	            case 11:
	                this.setClass(context, BottomTabActivity.class);
	                break;
	            case 1:
	                this.setClass(context, ListActivity.class);
	                break;
	            case 2:
	                this.setClass(context, GroupListActivity.class);
	                break;
	            case 5:
	                this.setClass(context, TopTabActivity.class);
	                break;
	            case 8:
                    // Type 8 opens WeatherActivity for channels with a weather-cityid, passed on
                    // as "w_cityid"; otherwise a media link becomes a stored XPSMedia and returns
                    // true, and any other link opens WebActivity.
                    if (channel.extProps != null && channel.extProps.hasAttribute("weather-cityid")) {
                        this.setClass(context, WeatherActivity.class);
                        this.putExtra("w_cityid", channel.extProps.getString("weather-cityid"));
                    }
                    else {
			            if (XPSMedia.isMedia(channel.link)) {
			            	XPSMedia md = new XPSMedia();
			            	md.title = channel.title;
			                md.setUrl(channel.link);
			                this.setTargetForData(context, md);
			                this.putDataHash(md);
		                    
		                    return true;
			            }
			            this.setClass(context, WebActivity.class);
                    }
	                break;
	            case 9:
	            	this.setClass(context, FormActivity.class);
	                break;
	            case 7:
	                this.setClass(context, CoverFlowActivity.class);
	                break;
	            case 10:
	            	this.setClass(context, SettingActivity.class);
	                break;
	            case 22:
	                this.setClass(context, ListActivity.class);
	                break;
	            case 12:
	            	this.setClass(context, WP7Activity.class);
	                break;
	            default:
	                // Unknown UI types are logged and still rendered in WebActivity.
	                XLog.getLog().error(data.guid + " invaild UI type: " + channel.uiType);
	                this.setClass(context, WebActivity.class); // try to render in web
	                break;
	            }
        	}
            break;
        case 2:
        	this.setClass(context, ArticleActivity.class);
        	this.putExtra("toolbar", true);
            break;
        case 6:
            // Books not flagged 1 open their info page; flagged ones open PdfReader when the book
            // type is 6 and the Mupdf library is present, otherwise BookReader.
            if (1 != ((XPSBook)data).getDownloadFlag())
        		this.setClass(context, BookInfoActivity.class);
	        else {
	            if (6 == ((XPSBook)data).getBookType() && PdfReader.hasMupdfLibrary(context))
	            	this.setClass(context, PdfReader.class);
	            else
	            	this.setClass(context, BookReader.class);
	        }
            break;
        case 5: 
        	this.setClass(context, MediaActivity.class);
        	break;
        default:
            // Unknown data types are logged and opened in ListActivity.
            XLog.getLog().error(data.guid + " invaild data: " + data.getDataType());
        	this.setClass(context, ListActivity.class);
            break;
        }
		
		return false;
    }
	
	public static XPSDataIntent fromData(Context parent, XPSData data) {
		// Null data gives null instead of an empty intent.
		return data == null ? null : new XPSDataIntent(parent, data);
	}
	
	public static XPSDataIntent fromChild(Context parent, XPSChannel channel, int index) {
		// An index outside the child list gives null instead of the empty intent the constructor
		// would build.
		return index >= 0 && channel.getChilds() != null && index < channel.getChilds().size() ?
				new XPSDataIntent(parent, channel, index) :
				null;
	}

	/**
	 * Tries the stock Android browser first; if that start throws, retries with a plain
	 * ACTION_VIEW intent so the system picks a handler, and shows the second error's message in a
	 * toast if that fails too.
	 */
	public static void openInBrowser(Activity activity, String link) {
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try {
        	activity.startActivity(intent);
        }
        catch (Throwable err) {
        	XLog.getLog().info("Not com.android.browser.BrowserActivity");
            try {
            	intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(uri);
                activity.startActivity(intent);
            }
            catch (Throwable err2) {
                Toast.makeText(activity, err2.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
	}
	
	/**
	 * An outside-app intent goes to XWIntegration.launchExternal and an intent with dataType 0
	 * starts only if it has an action, with errors in both logged, not rethrown. Any other intent
	 * first merges the caller's inherited options; data types 2 and 6, SettingActivity and
	 * MediaActivity start for result with code 1, and other targets start normally, carrying
	 * "x_parent_navbar" on when the caller had it.
	 */
	public final void launch(Activity activity) {
		if (this.outerAppLauncher != null) {
			try {
				XWIntegration.launchExternal(activity, this);
			}
			catch (Throwable err1) {
				XLog.getLog().error("XPS open error:", err1);
			}
		}
		else if (this.dataType == 0) {
			if (this.getAction() != null) {
				try {
					activity.startActivity(this);
				}
		        catch (Throwable err1) {
		        	XLog.getLog().error("XPS open error:", err1);
		        }
			}
	    }
		else {
		   	if (activity.getIntent().hasExtra("x_inherit_option")) 
		   		this.inheritOptions((XAttributeSet)activity.getIntent().getSerializableExtra("x_inherit_option"));
		   	
		    if (2 == dataType || 6 == dataType
		    		|| this.getComponent().getClassName().equals(SettingActivity.class.getName())
		    		|| this.getComponent().getClassName().equals(MediaActivity.class.getName())) 
		        activity.startActivityForResult(this, 1);
		    else {
		    	// pass cleared flag to target acivity
		    	if (activity.getIntent().getBooleanExtra("x_parent_navbar", false))
		    		this.putExtra("x_parent_navbar", true);
		        activity.startActivity(this);
		    }
		}
	}

	public final void launchForResult(Activity activity, int requestCode) {
		// Intents with dataType 0, such as outside-app or empty ones, are never started here.
		if (this.dataType != 0) {		
		   	if (activity.getIntent().hasExtra("x_inherit_option")) 
		   		this.inheritOptions((XAttributeSet)activity.getIntent().getSerializableExtra("x_inherit_option"));
			
		    activity.startActivityForResult(this, requestCode);
		}
	}
	
	/**
	 * Merges the caller's options into this intent's own "x_inherit_option" set, keeping keys
	 * already set here: caller {color: red, title: A} and own {color: blue} give {color: blue,
	 * title: A}. A null or empty caller set changes nothing.
	 */
	private void inheritOptions(XAttributeSet ps) {
		if (ps != null && ps.size() > 0) {
			XAttributeSet ps1;
    		if (this.hasExtra("x_inherit_option"))
    			ps1 = (XAttributeSet)this.getSerializableExtra("x_inherit_option");
    		else
    			ps1 = new XAttributeSet(2);
    		
    		HashMap<String, Object> map = ps.getData();
    		for (String key : map.keySet()) 
    			if (!ps1.hasAttribute(key)) // no overwrite
    				ps1.setAttribute(key, map.get(key));
    		
    		this.putExtra("x_inherit_option", ps1);
		}
	}
}
