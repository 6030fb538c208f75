/*
 * Runs a short command string of the form key:argument against an activity. Key w opens the
 * argument in WebActivity as a web channel. Key a opens a channel, or an item inside it, from
 * |-separated name=value parameters. Key relogin launches an external activity, with or without a
 * login step, and any other key hands the whole string to the system as a URI to view. execute
 * stores the activity in a field that openBrowser then uses, and any exception is logged and
 * reported as false.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.support.XWIntegration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class XPSScript implements Serializable {
	
	/**
	 * Set on every execute call and read by openBrowser.
	 */
	private Activity activity = null;
	private String script = null;
	
	public XPSScript(String script) {
		this.script = script;
	}
	
	public final boolean execute(Activity act) {
		XLog.getLog().debug("XPSScript execure: " + script);
		boolean result = false;
		
		try {
			this.activity = act;
			int index = script.indexOf(':');
			// The script needs a colon after at least one character; with no colon, or a leading
			// one, no branch runs and false is returned.
			if(index > 0) {
				String key = script.substring(0, index);
				if("w".equalsIgnoreCase(key)) {
				    XPSChannel channel = new XPSChannel();
				    channel.uiType = 8;
				    channel.link = script.substring(index + 1);
				    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("x_data", channel);
                    intent.putExtra("x_call_title", activity.getTitle());
                    activity.startActivity(intent);
                    result = true;
				}
				else if("a".equalsIgnoreCase(key)) {
					// Parameters: c = channel id, i = id of the target item inside the channel
					HashMap<String, String> params = parseParams(script.substring(index + 1));
					String target = params.get("c");
					String itemId = params.get("i");
					
					if(target == null || target.length() <= 0) {
					    XLog.getLog().error("Push target a not channel!");
					    return false;
					}
					else if(target.startsWith("Zchannel$")) {
						// The 9-character prefix "Zchannel$" is removed, so "Zchannel$42" is
						// looked up as "42" under type 1.
						target = target.substring(9);
					}
					XPSChannel channel = (XPSChannel)XPSService.getInstance().getData(1, target);
					if(channel == null) {
					    XLog.getLog().error("Push target a channel invalid!");
                        return false;
					}
					// With an item id, the channel is opened at child 0 and the item id is passed
					// as x_target.
					if(itemId != null && itemId.length() > 0) {
					    ArrayList<XPSData> childs = null;
					    // A channel with no children gets one placeholder article while the intent
					    // is built, and the list is emptied again afterwards, leaving the channel
					    // with an empty child list.
					    if(channel.getChilds().size() <= 0) {
                            childs = new ArrayList<XPSData>(1);
                            XPSArticle article = new XPSArticle();
                            childs.add(article);
                            channel.setChilds(childs);
                        }
						
						XPSDataIntent intent = new XPSDataIntent(activity, channel, 0);
						intent.putExtra("x_target", itemId);
						if(childs != null) {
						    childs.clear();
	                        channel.setChilds(childs);
						}
						
						activity.startActivity(intent);
					}
					else if(channel.getGuid().equals(XPSService.getInstance().getHomeChannel().guid)) {
						XLog.getLog().debug("Send close broadcast...");
						Intent intent = new Intent("com.lorrazo.xps.TO_CLOSE");
	                    intent.putExtra("x_home", true);
						
					    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}
					else {
						XPSDataIntent intent = new XPSDataIntent(activity, channel);
						activity.startActivity(intent);
					}
					result = true;
				}
				else if("relogin".equalsIgnoreCase(key)) {
	                HashMap<String, String> params = parseParams(script.substring(index + 1));
	                // A null or empty parameter string makes parseParams return null, and the
	                // command ends with false.
	                if(params == null) {
	                    result = false;
	                    return result;
	                }
	                
	                XPSConfig config = XPSService.getInstance().getConfig();
	                if(config != null) {
	                    String tmp = config.getXWtoken();
	                    
                        // A non-empty, unexpired token lets the target named by p (package) and c
                        // (class) be launched directly, with no login step.
                        if(tmp != null && tmp.length() > 0 && !config.isXWtokenExpired()) {
                            String packageName = params.get("p");
                            String className = params.get("c");
                            
                            Intent intent = new Intent();
                            intent.setClassName(packageName, className);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            new XWIntegration();
                            XWIntegration.launchExternal(activity, intent);
                            
                            result = true;
                            return result;
                        }
	                }
	                int loginType = XPSService.getInstance().getConfig().getLoginType();
	                // Login type 1 opens the settings channel carrying the target intent as
	                // x_target plus the x_relogin flag, and type 2 launches the target directly.
	                // Any other type launches nothing but still returns true.
	                if(1 == loginType) {
	                    XPSDataIntent intent = new XPSDataIntent(activity, 
                            XPSService.getInstance().getSettingChannel());
	                    String packageName = params.get("p");
                        String className = params.get("c");
                        
                        Intent target = new Intent();
                        target.setClassName(packageName, className);
                        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        target.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        intent.putExtra("x_target", target);
                        intent.putExtra("x_relogin", true);
                        activity.startActivity(intent);
                    }
                    else if(2 == loginType) {
                        String packageName = params.get("p");
                        String className = params.get("c");
                        
                        Intent intent = new Intent();
                        intent.setClassName(packageName, className);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        
                        new XWIntegration();
                        XWIntegration.launchExternal(activity, intent);
                    }
                    result = true;
                }
				else {
					result = openBrowser(script);
				}
			}
		}
		catch(Throwable e) {
			XLog.getLog().error("XPSScript execute error: ", e);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Splits on | into name=value pairs, each cut at its first =, so "c=a=b" maps c to "a=b".
	 * Tokens with no = or starting with = are skipped, a repeated name keeps its last value, and
	 * null or empty input returns null.
	 */
	private static HashMap<String, String> parseParams(String str) { 
		HashMap<String, String> result = null;
		if(str != null && str.length() > 0) {
			StringTokenizer st = new StringTokenizer(str, "|");
			int count = st.countTokens();
		    String key = null;
		    String val = null;
		    
		    int i;
		    String tmp;
		    
		    result = new HashMap<String, String>(count);
		    while(st.hasMoreTokens()) {
		    	tmp = st.nextToken();
		    	i = tmp.indexOf('=');
		    	if(i > 0) {
		    		key = tmp.substring(0, i);
		    		val = tmp.substring(i + 1);
		    		result.put(key, val);
		    	}
		    }
		}
		
		return result;
	}
	
	/**
	 * Any failure to start the viewing activity, such as no app handling the URI, is logged and
	 * returns false.
	 */
	private boolean openBrowser(String target) {
	    Intent content = null;
	    boolean result = false;
	    try {
	        content = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
	        activity.startActivity(content);
	        
	        result = true;
	    }
	    catch(Throwable e) {
	        XLog.getLog().error("XPSScript openBrowser error: ", e);
	    }
	    return result;
	}
	
	
}
