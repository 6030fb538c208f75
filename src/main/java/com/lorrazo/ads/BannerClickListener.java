/*
 * Opens the ad detail dialog for the banner's current activity and data when the banner is
 * clicked. Taps rejected by the rapid-tap check are ignored.
 */
package com.lorrazo.ads;

import android.view.View;

import com.lorrazo.ads.impl.AdDialog;
import com.lorrazo.util.AppUtils;

/**
 * 廣告Banner點擊監聽器.
 */
final class BannerClickListener implements View.OnClickListener {
	final AdBanner banner;

	BannerClickListener(AdBanner banner) {
		this.banner = banner;
	}

	@Override
	public final void onClick(View v) {
		if (AppUtils.isRapidTap()) {
			return;
		}

		new AdDialog(banner.activity, banner, banner.adData).show();
	}
}
