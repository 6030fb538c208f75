/*
 * Loads and displays an image interstitial inside a view tree the caller supplies. In ready mode,
 * loadAd fills the ad data from the local cache and fetches fresh data, which onAdResponse saves
 * to the cache for a later load. Otherwise a response is merged and shown at once. show builds an
 * image container with a close button on first use, draws the image, reports the impression, and
 * schedules HideTimerRunnable to fire the expiry callback.
 */
package com.lorrazo.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrazo.ads.impl.AdCache;
import com.lorrazo.ads.impl.AdData;
import com.lorrazo.ads.impl.AdLoadTask;
import com.lorrazo.ads.impl.AdTracker;
import com.lorrazo.util.AppUtils;

import java.io.File;

public final class InterstitialAd implements AdSource {
	private Context context;
	private AdData adData; //广告实例
	private AdSize adSize;
	/**
	 * Starts true, and only markReady sets it in this class. It selects the cache path in loadAd
	 * and the save branch in onAdResponse.
	 */
	private boolean ready = true;
	private AdCache cache;
	AdCallback callback;
	ImageView imageView;
	Runnable hideRunnable = new HideTimerRunnable(this);

	public InterstitialAd(Activity activity, AdSize adSize, String slotId) {
		// Done first so that a changed Application object clears the shared registry.
		AdManager.getInstance().checkApplication(activity.getApplication());
		context = activity;
		adData = new AdData();
		adData.setAdId(slotId);
		this.adSize = adSize;
		cache = new AdCache(activity);
	}

	@Override
	public final String getAdId() {
		return adData.getAdId();
	}

	public final boolean hasAdData() {
		return adData.getContent() != null;
	}

	@Override
	public final AdListener getListener() {
		return null;
	}

	public final void setCallback(AdCallback callback) {
		this.callback = callback;
	}

	public final void loadAd(AdTargeting targeting) {
		// 构造查询参数
		if (targeting == null) {
			targeting = new AdTargeting();
		}
		targeting.setSize(adSize.toParamString(context));
		AdLoadTask task;
		if (ready) {
			// Resetting before the cache read keeps fields from a previous ad out of the refilled
			// data.
			adData.reset();
			cache.load(adData.getAdId(), adData);
			task = new AdLoadTask(context);
			task.load(this, targeting);
		} else {
			task = new AdLoadTask(context);
			new AdData().setAdId(adData.getAdId());
			task.load(this, targeting);
		}
	}

	public final void markReady() {
		ready = true;
	}

	public final boolean isReady() {
		return ready;
	}

	@Override
	public final void onAdResponse(AdData adData, AdSlot slot) {
		if (slot == null && adData != null) {
			if (ready) {
				// In ready mode the fresh response is only stored. What show draws comes from data
				// read out of the cache.
				AdCache.save(adData);
			} else {
				this.adData.update(adData);
				show(null, null);
			}
		} else {
			if (callback != null) {
				if (!ready) {
					callback.onAdExpired();
				}
			}
		}
	}

	/**
	 * 显示广告.
	 * 首次调用时在root中创建广告视图.
	 */
	public final void show(Activity activity, ViewGroup root) {
		// 检查状态
		if (ready && !hasAdData()) {
			return;
		}
		if (imageView == null) {
			// 第一次调用，进行布局
			if (activity != null && root != null) {
				RelativeLayout.LayoutParams params;
				RelativeLayout container = new RelativeLayout(activity);
				root.addView(container);
				// getLayoutParams is non-null here because addView has already assigned default
				// params, so the add must come before this line.
				ViewGroup.LayoutParams rlp = container.getLayoutParams();
				rlp.width = adSize.getPixelWidth(activity);
				rlp.height = adSize.getPixelHeight(activity);
				container.setLayoutParams(rlp);
				imageView = new ImageView(activity);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				container.addView(imageView, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				ImageView btn = new ImageView(activity);
				int width = AppUtils.dpToPx(activity, 24);
				params = new RelativeLayout.LayoutParams(width, width);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				container.addView(btn, params);
				btn.setOnClickListener(new CloseClickListener(this));
				Bitmap bmp = AppUtils.loadAssetBitmap(
						activity.getAssets(), "xadmob_dlg_close.png");
				if (bmp != null) {
					btn.setImageBitmap(bmp);
				}
			} else
				return;
		}
		// 显示
		if (!hasAdData())
			return;
		String url = adData.getImagePath();
		Bitmap bmp;
		if (url != null && url.length() > 0)
			bmp = AppUtils.loadBitmap(url);
		else
			bmp = null;
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else {
			imageView.setImageDrawable(null);
		}
		new AdTracker().reportShow(adData); // 显示
		// Deletes the .info file kept beside the cached ad data once that ad has been shown.
		if (ready && cache != null) {
			// 删除已显示广告的缓存信息文件
			if (adData.getCachePath() != null) {
				File file = new File(adData.getCachePath() + ".info");
				if (file.exists()) {
					file.delete();
				}
			}
		}
		// Duration is in seconds; for example, 5 posts the expiry after 5000 ms.
		imageView.postDelayed(hideRunnable, adData.getDuration() * 1000);
	}
}
