// Stand-in for the Facebook SDK 4.x's SharePhotoContent: its Builder takes the photos of a photo share.
package com.facebook.share.model;

public class SharePhotoContent extends ShareContent {
	public static class Builder {
		private final SharePhotoContent content = new SharePhotoContent();

		public Builder addPhoto(SharePhoto photo) {
			content.photos.add(photo);
			return this;
		}

		public SharePhotoContent build() {
			return content;
		}
	}
}
