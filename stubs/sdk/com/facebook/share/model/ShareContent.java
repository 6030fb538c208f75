// Stand-in for the Facebook SDK 4.x's ShareContent: what is shared (a link with its title, text and image, or photos).
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;

public class ShareContent {
	public String title;
	public String description;
	public Uri link;
	public Uri image;
	public final ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
}
