/*
 * Builds an ad banner into a caller's RelativeLayout and fills it from AdData. layoutInto must be
 * called before bind, because it creates the views that bind writes into. The views are stacked in
 * one rectangle: a full-size image, an initially invisible GIF view over it, and a padded row
 * holding an icon and a centred title. bind sends one show report per call, and clicks on the
 * image go to the listener set through setClickListener.
 */
package com.lorrazo.ads.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ads.AdSize;
import com.lorrazo.util.AppUtils;

import java.util.Locale;

public final class AdView implements OnClickListener {
	private int width = 0;
	private int height = 0;
	private AdSize sizeProvider;

	private OnClickListener clickListener;

	/**
	 * 构造函数
	 * 
	 * @param sizeProvider
	 *            广告尺寸
	 */
	public AdView(AdSize sizeProvider) {
		this.sizeProvider = sizeProvider;
	}

	/**
	 * 设置点击事件的监听器
	 */
	public final void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * 生成广告视图并加入到父视图中
	 */
	public final void layoutInto(Context context, RelativeLayout parent,
			int margin_left, int margin_top) {

		// The pixel size comes from the AdSize. The image and GIF views both use it with the same
		// margins, so they overlap exactly.
		final int viewWidth = this.sizeProvider.getPixelWidth(context);
		final int viewHeight = this.sizeProvider.getPixelHeight(context);
		this.width = viewWidth;

		// 图片
		ImageView ui_image = new ImageView(context);
		ui_image.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				viewWidth, viewHeight);
		imageParams.setMargins(margin_left, margin_top, margin_left, margin_top);
		parent.addView(ui_image, imageParams);
		// Only the image forwards clicks; the GIF view and the text row register no listener here.
		ui_image.setOnClickListener(this);
		this.image = ui_image;

		// GIF
		XGifView ui_gif = new XGifView(context, null);
		ui_gif.setVisibility(View.INVISIBLE);
		imageParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		imageParams.setMargins(margin_left, margin_top, margin_left, margin_top);
		parent.addView(ui_gif, imageParams);
		this.gifView = ui_gif;

		// 文字
		int padding = AppUtils.dpToPx(context, 4);

		LinearLayout ui_row = new LinearLayout(context);
		ui_row.setOrientation(LinearLayout.HORIZONTAL);
		// The text row is inset by the padding on every side. For example, a 320x50 px banner with
		// 8 px padding gives a 304x34 px row.
		RelativeLayout.LayoutParams floatParams = new RelativeLayout.LayoutParams(
				viewWidth - padding * 2, viewHeight - padding * 2);
		floatParams.setMargins(margin_left + padding, margin_top + padding,
				margin_left + padding, margin_top + padding);
		parent.addView(ui_row, floatParams);
		this.row = ui_row;

		// 应用图标
		ui_image = new ImageView(context);
		ui_image.setScaleType(ScaleType.FIT_CENTER);
		ui_image.setAdjustViewBounds(true);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		rowParams.rightMargin = padding;
		ui_row.addView(ui_image, rowParams);
		this.icon = ui_image;

		// 标题
		TextView ui_text = new TextView(context);
		ui_text.setGravity(Gravity.CENTER);
		ui_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		ui_text.setTextColor(Color.WHITE);
		// Width 1 with weight 1 lets the title take whatever width the icon leaves.
		rowParams = new LinearLayout.LayoutParams(1,
				ViewGroup.LayoutParams.FILL_PARENT);
		rowParams.weight = 1;
		ui_row.addView(ui_text, rowParams);
		this.title = ui_text;
	}

	private ImageView image;
	private ImageView icon;
	private LinearLayout row;
	private TextView title;
	private XGifView gifView;

	private AdData ad;

	/**
	 * 设置广告数据
	 */
	public final void bind(AdData ad) {
		this.ad = ad;

		String imgPath = this.ad.getImagePath();
		Bitmap bitmap = null;
		if (imgPath != null && imgPath.length() > 0) {
			bitmap = AppUtils.loadBitmap(imgPath);
		}
		// Clears the previous image first, so a rebind with no bitmap, or a type 3 ad, leaves the
		// banner image empty.
		this.image.setImageDrawable(null);
		// 类型3的广告图片显示在图标位置
		if (3 == ad.getType()) {
			this.icon.setVisibility(View.VISIBLE);
			if (bitmap != null) {
				this.icon.setImageBitmap(bitmap);
			}
		} else {
			this.icon.setVisibility(View.GONE);
			if (bitmap != null) {
				this.image.setImageBitmap(bitmap);
			}
		}

		String gifPath = this.ad.getGifPath();
		// The path must end in ".gif", compared in lower case, and the GIF view is made visible
		// only when loadGif reports success.
		if (gifPath != null
				&& gifPath.toLowerCase(Locale.getDefault()).endsWith(".gif")) { // GIF
			if (gifView.loadGif(gifPath)) {
				gifView.setVisibility(View.VISIBLE);
			}
		}

		String text = this.ad.getTitle();
		if (null == text) {
			text = "";
		}
		// The title is parsed as HTML, with null treated as empty text.
		this.title.setText(Html.fromHtml(text));

		// 上报展示
		(new AdTracker()).reportShow(this.ad);
	}

	/**
	 * 广告点击事件
	 */
	public final void onClick(View v) {
		// Clicks are ignored until a listener is set.
		if (this.clickListener != null)
			this.clickListener.onClick(v);
	}
}
