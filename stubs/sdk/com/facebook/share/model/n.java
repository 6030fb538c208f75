// Stand-in for the Facebook SDK 4.x's SharePhoto.Builder (obfuscated "n"): image URL or bitmap, caption.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public class n {
	private final SharePhoto photo = new SharePhoto();

	public n a(Uri imageUrl) {
		photo.imageUrl = imageUrl;
		return this;
	}

	public n a(Bitmap bitmap) {
		photo.bitmap = bitmap;
		return this;
	}

	public n a(String caption) {
		photo.caption = caption;
		return this;
	}

	public SharePhoto c() {
		return photo;
	}
}
