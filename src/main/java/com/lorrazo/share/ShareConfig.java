/*
 * Holds one share channel's loaded settings, its cached client and whether it is enabled.
 */
package com.lorrazo.share;

import java.util.HashMap;

public final class ShareConfig {
	public int resourceId;
	
	public String appKey;
	public String appSecret;
	public String callbackUrl;
	
	public HashMap<String, String> extras;
	
	public ShareTarget client;
	public boolean enabled;
}
