// Stand-in for the Facebook SDK 4.x's SharePhotoContent.Builder (obfuscated "p"): the photos of a photo share.
package com.facebook.share.model;

public class p {
	private final ShareContent content = new ShareContent();

	public p a(SharePhoto photo) {
		content.photos.add(photo);
		return this;
	}

	public ShareContent a() {
		return content;
	}
}
