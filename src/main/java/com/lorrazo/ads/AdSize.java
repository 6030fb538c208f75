/*
 * Describes ad sizes in dp and turns them into pixel sizes and a request size string. A positive
 * dimension is fixed and zero means the full screen dimension. A negative one is a base size whose
 * magnitude is used, except that smart sizes switch to larger presets once the screen width
 * divided by scaledDensity reaches a preset's maxWidth. getPixelWidth and getPixelHeight return
 * pixels, while toParamString returns "WxHxdensity" in dp.
 */
package com.lorrazo.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lorrazo.util.AppUtils;

public final class AdSize {
	/**
	 * 320 x 50, or 600 x 94 / 728 x 90 on wide screens
	 */
	public static AdSize BANNER_SMART_PORTRAIT = new AdSize(-320, -50);
	/**
	 * Screen width x 50, or 94 / 90 high on wide screens
	 */
	public static AdSize SMART_BANNER = new AdSize(0, -50);
	/**
	 * 300 x 250, or 600 x 500 on wide screens
	 */
	public static AdSize SMART_RECTANGLE = new AdSize(-300, -250);
	/**
	 * fullscreen
	 */
	public static AdSize FULL_SCREEN = new AdSize(0, 0);
	/**
	 * 300 x 250
	 */
	public static AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/**
	 * 600 x 500
	 */
	public static AdSize LARGE_RECTANGLE = new AdSize(600, 500, 620);
	/**
	 * 320 x 50
	 */
	public static AdSize BANNER = new AdSize(320, 50);
	/**
	 * 600 x 94
	 */
	public static AdSize LEADERBOARD = new AdSize(600, 94, 600);
	/**
	 * 728 x 90
	 */
	public static AdSize TABLET_LEADERBOARD = new AdSize(728, 90, 728);

	float screenWidth = 320f;
	float screenHeight = 480f;

	private int width;
	private int height;
	/**
	 * Screen width in dp at or above which a smart size switches to this preset. It is zero for
	 * presets that are not used this way.
	 */
	private int maxWidth;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.maxWidth = 0;
	}

	private AdSize(int width, int height, int maxWidth) {
		this.width = width;
		this.height = height;
		this.maxWidth = maxWidth;
	}

	/**
	 * 计算宽度
	 */
	private int computeWidth(Context context) {
		int width;
		// Example: 1080 px at scaled density 3 gives dw 360, which is below 600, so the width is
		// 320. At 650 dp the width is 600, and at 800 dp it is 728.
		if (BANNER_SMART_PORTRAIT == this) {
			DisplayMetrics metrics = AppUtils.getRealMetrics(context);
			float dw = metrics.widthPixels / metrics.scaledDensity;
			if (dw >= LEADERBOARD.maxWidth)
				width = dw < TABLET_LEADERBOARD.maxWidth ? LEADERBOARD.width
						: TABLET_LEADERBOARD.width;
			else
				width = this.width * -1;
		} else if (SMART_RECTANGLE == this) {
			DisplayMetrics metrics = AppUtils.getRealMetrics(context);
			float dw = metrics.widthPixels / metrics.scaledDensity;
			if (dw >= LARGE_RECTANGLE.maxWidth)
				width = LARGE_RECTANGLE.width;
			else
				width = this.width * -1;
		} else {
			// Other sizes negate the stored width. Callers call this only when width is negative,
			// so the result is positive.
			width = this.width * -1;
		}
		return width;
	}

	/**
	 * 计算高度.
	 */
	private int computeHeight(Context context) {
		int height;
		// SMART_BANNER appears here but not in computeWidth because its width is zero and comes
		// straight from the screen.
		if (BANNER_SMART_PORTRAIT == this || SMART_BANNER == this) {
			DisplayMetrics metrics = AppUtils.getRealMetrics(context);
			float dw = metrics.widthPixels / metrics.scaledDensity;
			if (dw >= LEADERBOARD.maxWidth)
				height = dw < TABLET_LEADERBOARD.maxWidth ? LEADERBOARD.height
						: TABLET_LEADERBOARD.height;
			else
				height = this.height * -1;
		} else if (SMART_RECTANGLE == this) {
			DisplayMetrics metrics = AppUtils.getRealMetrics(context);
			float dw = metrics.widthPixels / metrics.scaledDensity;
			// Example: at 620 dp or more the rectangle becomes 600 x 500; below that it stays 300
			// x 250.
			if (dw >= LARGE_RECTANGLE.maxWidth)
				height = LARGE_RECTANGLE.height;
			else
				height = this.height * -1;
		} else {
			height = this.height * -1;
		}
		return height;
	}

	public final int getPixelWidth(Context context) {
		int width;
		// Negative and positive sizes go through dpToPx. Zero uses the raw screen pixels with no
		// conversion.
		if (this.width < 0)
			// 计算宽度
			width = AppUtils.dpToPx(context, computeWidth(context));
		else if (this.width == 0)
			width = context.getResources().getDisplayMetrics().widthPixels;
		else
			width = AppUtils.dpToPx(context, this.width);
		return width;
	}

	public final int getPixelHeight(Context context) {
		int height;
		if (this.height < 0)
			height = AppUtils.dpToPx(context, computeHeight(context));
		else if (this.height == 0)
			height = context.getResources().getDisplayMetrics().heightPixels;
		else
			height = AppUtils.dpToPx(context, this.height);
		return height;
	}

	public final String toParamString(Context context) {
		int width, height;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = this.width;
		height = this.height;
		// Unlike the pixel getters, the zero case divides screen pixels by scaledDensity to stay
		// in dp, truncating the result.
		if (this.width < 0)
			// 计算宽度．
			width = computeWidth(context);
		else if (this.width == 0)
			width = (int) (metrics.widthPixels / metrics.scaledDensity);
		if (this.height < 0)
			height = computeHeight(context);
		else if (this.height == 0)
			height = (int) (metrics.heightPixels / metrics.scaledDensity);

		StringBuilder sb = new StringBuilder(32);
		sb.append(width + "x");
		sb.append(height + "x");
		// Example: BANNER at scaled density 2.0 gives "320x50x2.0".
		sb.append(metrics.scaledDensity);
		return sb.toString();
	}
}
