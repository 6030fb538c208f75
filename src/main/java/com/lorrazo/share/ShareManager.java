/*
 * Turns the share section of the app's UI skin config into per-channel ShareConfig entries keyed
 * by string-resource id, then dispatches share requests per channel. loadConfig must run first: it
 * fills itemIds in config order and itemMap, and reads the prefix and header texts that
 * buildShortText, buildSubject and buildBody use. share picks a path by channel id: the Facebook
 * SDK dialog, system intents for SMS, email, WhatsApp and a generic chooser, or ShareActivity for
 * the remaining channels. Before ShareActivity starts, getOrCreateClient creates that channel's
 * client and caches it on its ShareConfig. The static helpers map ids or name fragments to new
 * provider and auth objects.
 */
package com.lorrazo.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.facebook.FacebookShare;
import com.lorrazo.share.facebook.FacebookSupport;
import com.lorrazo.share.tencent.TencentApi;
import com.lorrazo.share.tencent.TencentLoginHandler;
import com.lorrazo.share.tencent.TencentSession;
import com.lorrazo.share.tencent.WeixinProvider;
import com.lorrazo.share.twitter.TwitterProvider;
import com.lorrazo.share.twitter.TwitterShare;
import com.lorrazo.share.weibo.WeiboOpenApi;
import com.lorrazo.share.weibo.WeiboSession;
import com.lorrazo.share.weibo.WeiboShare;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ShareManager {
	protected static ShareProvider defaultHandler = null;
	
	/**
	 * Maps a channel's string-resource id to a new provider; Facebook and any id without a case,
	 * including 0, yield null, which loadConfig treats as enabled without validation.
	 */
	public static ShareProvider createHandler(int id) {
		ShareProvider handler = null;
		if (R.string.text_share_facebook != id) {
			if (R.string.text_share_twitter == id) {
				handler = new TwitterProvider();
			} else if (R.string.text_share_sinaweibo == id) {
				handler = new WeiboShare();
			} else if (R.string.text_share_tencentweibo == id) {
				handler = new TencentLoginHandler();
			} else if (R.string.text_share_weixin == id) {
				handler = new WeixinProvider();
			}
		}
		return handler;
	}
	
	/**
	 * Matches by substring with "sina" tested before "tencent", so a key containing both maps to
	 * the sinaweibo id; 0 means no match.
	 */
	public static int getChannelId(String key) {
		if (key.indexOf("sina") >= 0) {
			return R.string.text_share_sinaweibo;
		} else if (key.indexOf("tencent") >= 0) {
			return R.string.text_share_tencentweibo;
		}
		return 0;
	}
	
	/**
	 * 获取分享程序句柄
	 */
	public static ShareProvider newHandlerByName(String key) {
		// Uses the same "sina"-before-"tencent" substring order as getChannelId and returns null
		// when neither fragment occurs.
		if (key.indexOf("sina") >= 0) {
			return new WeiboShare();
		} else if (key.indexOf("tencent") >= 0) {
			return new TencentLoginHandler();
		}
		return null;
	}
	
	/**
	 * 获取分享认证api(s)
	 */
	public static ShareService createAuthHandler(String key, Context context) {
		// Same substring matching as newHandlerByName, but returns the auth API object, which gets
		// the context only for the sina case.
		if (key.indexOf("sina") >= 0) {
			return new WeiboOpenApi(context);
		} else if (key.indexOf("tencent") >= 0) {
			return new TencentApi();
		}
		return null;
	}
	

	/**
	 * Both stay null until loadConfig finds the share skin; itemIds keeps config order for display
	 * while itemMap holds the entry for each id, and the two always gain entries together.
	 */
	private HashMap<Integer, ShareConfig> itemMap = null;
	private ArrayList<Integer> itemIds = null;
	
	/**
	 * Read from the top-level share skin: weiboText is the short-text prefix or a %s template,
	 * emailTitle prefixes subjects and emailContent heads bodies.
	 */
	private String weiboText = null;
	private String emailTitle = null;
	private String emailContent = null;
	
	/**
	 * Returns 9, the number of candidate channel names, whenever the share skin exists, even if
	 * some channels are skipped, and 0 when it does not.
	 */
	public final int loadConfig(Context context) {
		int count = 0;
		
		XPSService svc = XPSService.getInstance();
		XAttributeSet attrs = svc.getConfig().getUiSkin("Global/otherconfig/share");
		
		if (attrs != null) {
			Resources res = context.getResources();
			String packageName = context.getPackageName();
			String[] names = {
					"email", "sms", 
					"sinaweibo", "tencentweibo", 
					"facebook", "twitter", "weixin", "whatsapp", 
					"more"
			};
		
			count = names.length;
			itemIds = new ArrayList<Integer>(count);
			itemMap = new HashMap<Integer, ShareConfig>(count);
			
			for (int i = 0; i < count; i++) {
				XAttributeSet shareAttr = attrs.getSubset(names[i]);

				// A missing subsection or enable=false drops the channel; enable defaults to true.
				if(null == shareAttr || !shareAttr.getBoolean("enable", true))
					continue;
				
				ShareConfig item = new ShareConfig();
				
				// The id is looked up by name, so a channel without a matching text_share_ string
				// resource gets id 0 and is not registered.
				item.resourceId = res.getIdentifier("text_share_" + names[i], "string", packageName);
				if (item.resourceId != 0) {
					itemIds.add(item.resourceId);
					itemMap.put(item.resourceId, item);
					
					// provider(s) data
					if (shareAttr != null && shareAttr.size() > 2) {
						// Credentials are read only when the subsection has more than two
						// attributes; an empty callback falls back to the url-share config plus
						// "callback", or to a fixed default URL.
						item.appKey = shareAttr.getString("appkey");
						item.appSecret = shareAttr.getString("appsecret");
						item.callbackUrl = shareAttr.getString("callbackurl");
						if (item.callbackUrl == null || item.callbackUrl.length() <= 0) {
							String share = svc.getConfig().getStrConfig("url-share");
							item.callbackUrl = share != null ? share + "callback" : "http://api.share-callback.example/success";
						}
					}
					
					// Extras need more than six attributes, and the map is kept only if at least
					// one of the four keys is present, so extras may stay null.
					if (shareAttr != null && shareAttr.size() > 6) {
						HashMap<String, String> extras = new HashMap<String, String>(4);
						String v = shareAttr.getString("downloadurl");
						if (v != null) { extras.put("downloadurl", v); }
						v = shareAttr.getString("downloaddesc");
						if (v != null) { extras.put("downloaddesc", v); }
						v = shareAttr.getString("thumbnaillink");
						if (v != null) { extras.put("thumbnaillink", v); }
						v = shareAttr.getString("thumbnailurl");
						if (v != null) { extras.put("thumbnailurl", v); }
						
						if (extras.size() > 0) {
							item.extras = extras;
						}
					}
				}
				
				// attach must come before validate; a channel is disabled only when a provider
				// exists and rejects the config.
				ShareProvider handler = createHandler(item.resourceId);
				if (handler != null) {
					handler.attach(context);
				}
				item.enabled = (handler == null || handler.validate(item));
			}
			
			weiboText = attrs.getString("weibo");
			emailTitle = attrs.getString("emailtitle");
			emailContent = attrs.getString("emailcontent");
		}
		
		return count;
	}
	
	/**
	 * Requires loadConfig to have built itemIds; keeps config order and drops entries whose
	 * enabled flag is false.
	 */
	public final List<Integer> getEnabledIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>(this.itemIds.size());
		for (Integer id : this.itemIds) {
			ShareConfig item = this.itemMap.get(id);
			if (item == null || item.enabled) {
				ids.add(id);
			}
		}
		return ids;
	}
	
	/**
	 * True when any registered id other than SMS or email exists; it checks registration, not the
	 * enabled flag.
	 */
	public final boolean hasSocialTarget() {
		if (this.itemIds == null || this.itemIds.size() <= 0) {
			return false;
		}
		for (Integer id : this.itemIds) {
			if (R.string.text_share_sms == id || R.string.text_share_email == id) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * For facebook, twitter, sinaweibo and tencentweibo the client is created once, given the
	 * callback URL as its message and then the app key and secret, and cached on the ShareConfig
	 * so later calls reuse it. Returns null for an unregistered channel, and the still-null client
	 * for other channels.
	 */
	public final ShareTarget getOrCreateClient(Context context, int channelId) {
		ShareConfig item = this.itemMap.get(channelId);
		if (item == null) {
			return null;
		}
		
		if (R.string.text_share_facebook == channelId) {
			if (item.client == null) {
				item.client = FacebookShare.getInstance();
				item.client.setMessage(item.callbackUrl);
				item.client.share(context, item.appKey, item.appSecret);
			}
		} else if (R.string.text_share_twitter == channelId) {
			if (item.client == null) {
				item.client = TwitterShare.getInstance();
				item.client.setMessage(item.callbackUrl);
				item.client.share(context, item.appKey, item.appSecret);
			}
		} else if (R.string.text_share_sinaweibo == channelId) {
			if (item.client == null) {
				item.client = WeiboSession.getInstance();
				item.client.setMessage(item.callbackUrl);
				item.client.share(context, item.appKey, item.appSecret);
			}
		} else if (R.string.text_share_tencentweibo == channelId) {
			if (item.client == null) {
				item.client = TencentSession.getInstance();
				item.client.setMessage(item.callbackUrl);
				item.client.share(context, item.appKey, item.appSecret);
			}
		}
		
		return item.client;
	}
	
	/**
	 * Shares the content through the given channel; SDK based channels are
	 * started with startActivityForResult.
	 * @return false when the channel is not configured
	 */
	public final boolean share(Activity activity, int channelId, ShareParams params) {
		
		// handle facebook(s)
		if (R.string.text_share_facebook == channelId) {
			ShareConfig item = this.itemMap.get(channelId);
			if (item == null) {
				return false;
			}
			
			// init with facebook(s).
			new FacebookSupport();
			// Overwrites the caller's params.text with the email header plus text capped at 200
			// characters, so the caller's object is changed.
			params.text = buildBody(params, 200);

			FacebookSdk.sdkInitialize(activity);
			// Content is chosen in this order: a link with an optional preview image, then an
			// image URL, then a local image file, and last a link to the configured download URL.
			ShareContent c = null;
			if (params.link != null && params.link.length() > 0) {
				ShareLinkContent.Builder b = new ShareLinkContent.Builder();
				b.setContentTitle(params.title);
				b.setContentDescription(params.text);
				b.setContentUrl(Uri.parse(params.link));
				if (params.imageUrl != null && params.imageUrl.length() > 0) {
					b.setImageUrl(Uri.parse(params.imageUrl));
				}
				c = b.build();
				
			} else if (params.imageUrl != null && params.imageUrl.length() > 0) {
				SharePhoto sp = new SharePhoto.Builder()
					.setImageUrl(Uri.parse(params.imageUrl))
					.setCaption(params.title)
					.build();
				SharePhotoContent.Builder pb = new SharePhotoContent.Builder();
				pb.addPhoto(sp);
				c = pb.build();
				
			} else if (params.imagePath != null && params.imagePath.length() > 0) {
				Bitmap bmp = BitmapFactory.decodeFile(params.imagePath);
				SharePhoto sp = new SharePhoto.Builder()
					.setBitmap(bmp)
					.setCaption(params.title)
					.build();
				SharePhotoContent.Builder pb = new SharePhotoContent.Builder();
				pb.addPhoto(sp);
				c = pb.build();
			} else {
				ShareLinkContent.Builder b = new ShareLinkContent.Builder();
				b.setContentTitle(params.title);
				b.setContentDescription(params.text);
				b.setContentUrl(Uri.parse(item.extras.get("downloadurl")));
				c = b.build();
			}
			
			ShareDialog.show(activity, c);
			return true;
		
		} else if (R.string.text_share_sms == channelId) {
			// short message
			Uri uri = Uri.parse("sms:");
			// ACTION_SENDTO with a bare sms: URI leaves the recipient empty; the text goes in the
			// sms_body extra.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", buildShortText(params));
			
			activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_chooser_title)));
			return true;
			
		} else if (R.string.text_share_email == channelId) {
			// email
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");  
			
			intent.putExtra(Intent.EXTRA_EMAIL, "");  
			intent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(params));  
			// Email uses the unlimited body (maxLen 0), which appends the link and keeps line
			// breaks.
			intent.putExtra(Intent.EXTRA_TEXT, buildBody(params, 0));
			
			activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_chooser_title)));
			return true;
			
		} else if (R.string.text_share_whatsapp == channelId) {
			// whatsapp
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");  
			// setPackage limits the chooser to WhatsApp.
			intent.setPackage("com.whatsapp");
			intent.putExtra(Intent.EXTRA_TEXT, buildShortText(params));
			
			activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_chooser_title)));
			return true;
			
		} else if (R.string.text_share_more == channelId) {
			// generic share
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");  
			
			intent.putExtra(Intent.EXTRA_TEXT, buildShortText(params));
			
			activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_chooser_title)));
			return true;
			
		} else {
			// handle sina/tencent by Sdk-API.
			ShareConfig item = this.itemMap.get(channelId);
			if (item == null) {
				return false;
			}
			
			// Called only to create and cache the channel client before ShareActivity starts; its
			// return value is not used here.
			getOrCreateClient(activity, channelId);
			
			Intent intent = new Intent(activity, ShareActivity.class);
			intent.setType("text/plain");  
			
			if (R.string.text_share_facebook == channelId) {
				intent.putExtra(Intent.EXTRA_TEXT, buildBody(params, 200));
				if (item.extras != null) {
					intent.putExtra(Intent.EXTRA_STREAM, item.extras);
				}
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, buildShortText(params));
			}
			
			// Standard intent keys carry the share fields to ShareActivity: the subject, the link
			// in EXTRA_TEMPLATE, the local image path and image URL in the two shortcut-icon keys,
			// and the channel id in EXTRA_UID.
			intent.putExtra(Intent.EXTRA_TITLE, buildSubject(params));
			if (params.link != null) {
				intent.putExtra(Intent.EXTRA_TEMPLATE, params.link);  
			}
			if (params.imagePath != null) {
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, params.imagePath);
			}
			if (params.imageUrl != null) {
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, params.imageUrl);
			}
			intent.putExtra(Intent.EXTRA_UID, channelId);
			
			// Request code 1 identifies this result in the caller's onActivityResult.
			activity.startActivityForResult(intent, 1);
			return true;
		}
	}
	
	/**
	 * Builds text within a 140-character budget: an optional prefix, then the title, or the text
	 * when there is no title, trimmed to what remains, then a space and the link.
	 */
	private String buildShortText(ShareParams params) {
		int px = 140;
		int leftLen = px;
		
		StringBuilder sb = new StringBuilder(px);
		boolean fmtFlag = false;
		
		// round1. weibo
		if (weiboText != null && weiboText.length() > 0) {
			// A prefix containing %s becomes a format template applied at the end and uses none of
			// the budget.
			if (weiboText.indexOf("%s") >= 0) {
				fmtFlag = true;
			} else {
				// Example: a 150-character prefix becomes its first 137 characters plus "...",
				// exactly 140, leaving leftLen 0, so title and link are both skipped.
				if (px < weiboText.length()) {
					sb.append(weiboText.substring(0, 137));
					sb.append("...");
				} else {
					sb.append(weiboText);
				}
				leftLen = px - sb.length();
			}
		}
		
		if (leftLen > 0) {
			// round2: link
			if (params.link != null && params.link.length() > 0) {
				int linkLen = params.link.length();
				// The link reserves at most 22 characters of budget, though its full text is
				// appended later. Example: a 40-character link leaves 118 of 140.
				leftLen -= (linkLen > 22) ? 22 : linkLen;
			}
			
			// round3: content
			if (leftLen > 0) {
				if (params.title != null && params.title.length() > 0) {
					// Continuing that example, a 200-character title is cut to 115 characters plus
					// "..." to fill the remaining 118.
					if (params.title.length() > leftLen) {
						sb.append(params.title.substring(0, leftLen - 3));
						sb.append("...");
					} else {
						sb.append(params.title);
					}
				} else if (params.text != null && params.text.length() > 0) {
					if (params.text.length() > leftLen) {
						sb.append(params.text.substring(0, leftLen - 3));
						sb.append("...");
					} else {
						sb.append(params.text);
					}
				}
			}
			
			// append the link
			if (params.link != null && params.link.length() > 0) { 
				sb.append(" ");
				sb.append(params.link);
			}
		}
		
		// remove unsupported char.
		for (int i = 0, size = sb.length(); i < size; i++) {
			char ch = sb.charAt(i);
			if ('\r' == ch || '\n' == ch || '\t' == ch) {
				// Deleting shifts later characters left, so size and i are both decremented to
				// recheck the same index.
				sb.deleteCharAt(i);
				size--;
				i--;
			}
		}
		
		if (fmtFlag) {
			// The assembled text replaces %s in the template; the template's own length is not
			// counted in the budget.
			return String.format(weiboText, sb.toString());
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * Concatenates the email title and the share title with no separator, then strips carriage
	 * returns, newlines and tabs.
	 */
	private String buildSubject(ShareParams params) {
		StringBuilder sb = new StringBuilder(256);
		
		if (this.emailTitle != null) {
			sb.append(this.emailTitle);
		}
		if (params.title != null) {
			sb.append(params.title);
		}
		
		// remove unsupported char.
		for (int i = 0, size = sb.length(); i < size; i++) {
			char ch = sb.charAt(i);
			if ('\r' == ch || '\n' == ch || '\t' == ch) {
				sb.deleteCharAt(i);
				size--;
				i--;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Puts the email content header first, then the text; a maxLen of zero or less means no limit.
	 */
	private String buildBody(ShareParams params, int maxLen) {
		StringBuilder sb = new StringBuilder(256);
		
		if (this.emailContent != null) {
			sb.append(this.emailContent);
		}
		
		// content after the header.
		if (params.text != null && (maxLen <= 0 || maxLen > sb.length())) {
			// Reached only when there is text and either no limit or room left after the header; a
			// header of maxLen characters or more drops the text, though the header itself is
			// never cut.
			if (maxLen <= 0) {
				sb.append(params.text);
			} else {
				// Example: maxLen 200 and a 50-character header leave 150, so a 300-character text
				// becomes 147 characters plus "...".
				int leftLen = maxLen - sb.length();
				if (leftLen < params.text.length()) {
					sb.append(params.text.substring(0, leftLen - 3));
					sb.append("...");
				} else {
					sb.append(params.text);
				}
			}
		}
		
		// The link is appended only when maxLen is exactly 0, the email case; a negative maxLen
		// neither limits the text nor adds the link.
		if (maxLen == 0) {
			// append the link
			if (params.link != null && params.link.length() > 0) { 
				sb.append(" ");
				sb.append(params.link);
			}
		}
		
		// remove unsupported char.
		if (maxLen > 0) {
			// Line breaks and tabs are stripped only for limited bodies, so unlimited email bodies
			// keep their formatting.
			for (int i = 0, size = sb.length(); i < size; i++) {
				char ch = sb.charAt(i);
				if ('\r' == ch || '\n' == ch || '\t' == ch) {
					sb.deleteCharAt(i);
					size--;
					i--;
				}
			}
		}
		return sb.toString();
	}
	
}
