/*
 * When the banner dialog closes, clears the ad data. If the banner still held the dialog (it was
 * not closed through dismiss()) and reload is enabled, loads a new ad. It then drops the dialog
 * reference.
 */
package com.lorrazo.ads;

import android.content.DialogInterface;

/**
 * 广告Banner关闭事件监听器.
 */
final class BannerDismissListener implements DialogInterface.OnDismissListener {
	final AdBanner banner;

	BannerDismissListener(AdBanner banner) {
		this.banner = banner;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		banner.adData.reset();
		if (banner.dialog != null) {
			// 如果不是通过dismiss()关闭，则重新加载广告数据
			if (banner.reloadOnDismiss) {
				banner.loadAd(banner.targeting);
			}
		}

		banner.dialog = null;
	}
}
