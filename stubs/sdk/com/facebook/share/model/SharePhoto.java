// Stand-in for the Facebook SDK 4.x's SharePhoto: a photo by URL or bitmap, with its caption.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public class SharePhoto {
	public Uri imageUrl;
	public Bitmap bitmap;
	public String caption;
}
