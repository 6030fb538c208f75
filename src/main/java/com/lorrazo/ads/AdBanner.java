/*
 * Loads a banner ad for one slot id and shows it in a dialog. loadAd checks the slot id against
 * the shared registry, then sets the size string on the targeting and passes this object to a load
 * task, which replies through onAdResponse. show stores the activity and dialog that the click and
 * dismiss listeners read. When the dialog closes on its own, the dismiss listener reloads with the
 * saved targeting unless disableReload was called.
 */
package com.lorrazo.ads;

import android.app.Activity;
import android.content.Context;

import com.lorrazo.ads.impl.AdBannerDialog;
import com.lorrazo.ads.impl.AdData;
import com.lorrazo.ads.impl.AdLoadTask;
import com.lorrazo.ads.impl.AdRegistry;

public final class AdBanner implements AdSource {
	private Context context;
	/**
	 * Package-visible so the click and dismiss listeners can read and reset it. onAdResponse
	 * merges new data into this same instance rather than replacing it.
	 */
	AdData adData;
	private AdSize adSize;
	private AdListener listener;

	Activity activity;
	AdTargeting targeting;

	/**
	 * Read by the dismiss listener to decide whether a dialog the user closed starts a fresh load.
	 */
	boolean reloadOnDismiss = true;
	private boolean showCloseButton = false;
	AdBannerDialog dialog;

	public AdBanner(Activity activity, AdSize adSize, String slotId) {
		context = activity;
		adData = new AdData();
		adData.setAdId(slotId);
		this.adSize = adSize;
	}

	@Override
	public final String getAdId() {
		return adData.getAdId();
	}

	@Override
	public final AdListener getListener() {
		return listener;
	}

	public final void setListener(AdListener listener) {
		this.listener = listener;
	}

	public final void disableReload() {
		reloadOnDismiss = false;
	}

	public final void enableCloseButton() {
		showCloseButton = true;
	}

	public final void loadAd(AdTargeting targeting) {
		// 检查广告序列号
		boolean matched = AdRegistry.getInstance().checkAdId(adData.getAdId());
		if (!matched) {
			if (listener != null) {
				// 序列号无效的错误码
				new AdSlot(1003, null);
			}
			return;
		}
		// 构造查询参数
		if (targeting == null) {
			targeting = new AdTargeting();
		}
		// Saved so a later reload from the dismiss listener reuses the same targeting. A null
		// argument has already been replaced by an empty one.
		this.targeting = targeting;
		targeting.setSize(adSize.toParamString(context));
		AdLoadTask task = new AdLoadTask(context);
		task.load(this, targeting);
	}

	@Override
	public final void onAdResponse(AdData adData, AdSlot slot) {
		// Only a null slot counts as success: the response is merged into the existing data and
		// the listener is told. With a slot, nothing changes.
		if (slot == null) {
			this.adData.update(adData);
		}
		if (listener != null) {
			if (slot == null)
				listener.onAdLoaded(this);
		}
	}

	/**
	 * 运行于UI线程.
	 * 
	 * @param target Activity实例
	 */
	public final void show(Activity target) {
		activity = target;
		AdBannerDialog dialog = new AdBannerDialog(target, adSize, adData);
		dialog.setAdClickListener(new BannerClickListener(this));
		dialog.setOnDismissListener(new BannerDismissListener(this));
		this.dialog = dialog;
		dialog.setCloseButtonVisible(showCloseButton);
		dialog.show();
		// Counts one display in the registry each time a dialog is shown.
		AdRegistry.getInstance().recordEvent(adData, "1"); // 统计显示量
	}

	public final void dismiss() {
		if (dialog != null) {
			// The field is cleared before dismissing so the dismiss listener sees null and skips
			// the automatic reload.
			AdBannerDialog dlg = dialog;
			// 关闭对话框
			dialog = null;
			dlg.dismiss();
		}
	}
}
