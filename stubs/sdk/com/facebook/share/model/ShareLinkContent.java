// Stand-in for the Facebook SDK 4.x's ShareLinkContent: its Builder takes the title, description, link and image of a link share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
	public static class Builder {
		private final ShareLinkContent content = new ShareLinkContent();

		public Builder setContentTitle(String title) {
			content.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			content.description = description;
			return this;
		}

		public Builder setContentUrl(Uri link) {
			content.link = link;
			return this;
		}

		public Builder setImageUrl(Uri image) {
			content.image = image;
			return this;
		}

		public ShareLinkContent build() {
			return content;
		}
	}
}
