// Stand-in for the Facebook SDK 4.x's SharePhoto: a photo by URL or bitmap, with its caption, made by its Builder.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public class SharePhoto {
	public Uri imageUrl;
	public Bitmap bitmap;
	public String caption;

	public static class Builder {
		private final SharePhoto photo = new SharePhoto();

		public Builder setImageUrl(Uri imageUrl) {
			photo.imageUrl = imageUrl;
			return this;
		}

		public Builder setBitmap(Bitmap bitmap) {
			photo.bitmap = bitmap;
			return this;
		}

		public Builder setCaption(String caption) {
			photo.caption = caption;
			return this;
		}

		public SharePhoto build() {
			return photo;
		}
	}
}
