/*
 * Shows an ad banner in a title-less dialog with a transparent window background, inside a
 * RelativeLayout that also holds a 24dp close button pinned to the top-right corner. The
 * constructor first lays the AdView into the layout, then adds the button, installs the layout as
 * content, and only then binds the ad data. The dialog listens to the close button itself, and a
 * click there dismisses it. Clicks on the ad go to whatever listener setAdClickListener hands to
 * the AdView.
 */
package com.lorrazo.ads.impl;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrazo.ads.AdSize;
import com.lorrazo.util.AppUtils;

/**
 * 显示广告条(AdView)的对话框, 右上角为关闭按钮.
 */
public final class AdBannerDialog extends Dialog implements View.OnClickListener {
	private AdView adView;
	private ImageView closeButton;

	public AdBannerDialog(Activity activity, AdSize adSize, AdData ad) {
		super(activity);
		setOwnerActivity(activity);
		// requestWindowFeature must run before setContentView, which comes at the end of this
		// constructor; Android throws if a feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout layout = new RelativeLayout(activity);
		adView = new AdView(adSize);
		adView.layoutInto(activity, layout, 0, 0);
		closeButton = new ImageView(activity);
		int width = AppUtils.dpToPx(activity, 24);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(closeButton, params);
		closeButton.setImageBitmap(AppUtils.loadAssetBitmap(activity.getAssets(), "xadmob_dlg_close.png"));
		closeButton.setOnClickListener(this);
		setContentView(layout);

		adView.bind(ad);
	}

	public final void setAdClickListener(View.OnClickListener listener) {
		adView.setClickListener(listener);
	}

	public final void setCloseButtonVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden button also takes no space in the layout.
		closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** 关闭按钮 */
	@Override
	public final void onClick(View v) {
		dismiss();
	}
}
