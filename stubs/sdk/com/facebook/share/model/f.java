// Stand-in for the Facebook SDK 4.x's ShareLinkContent.Builder (obfuscated "f"): title, description, link and image of a link share.
package com.facebook.share.model;

import android.net.Uri;

public class f {
	private final ShareContent content = new ShareContent();

	public f b(String title) {
		content.title = title;
		return this;
	}

	public f a(String description) {
		content.description = description;
		return this;
	}

	public f a(Uri link) {
		content.link = link;
		return this;
	}

	public f b(Uri image) {
		content.image = image;
		return this;
	}

	public ShareContent a() {
		return content;
	}
}
