/*
 * Shared UI helpers reached through a lazily created singleton: color string conversion, relative
 * date display, HTML stripping, faded disabled looks, dip and screen-scale conversion, downscaling
 * bitmaps into files, reflective over-scroll control, and building intents that open an action, an
 * app or a URI. getInstance takes Resources from the data service's context, and the dip, scale
 * and relative-date methods that read mRes depend on that having succeeded. Scale factors are
 * computed once and cached. getOpenAppIntent parses its string and hands package lookup to
 * setCallIntent and resolution checks to checkIntent.
 */
package com.lorrazo.xlib.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class XUIUtil {
	/**
	 * Icon size codes accepted by getDefaultIconBitmap.
	 */
	public static final int ICON_TYPE_SMALL = 1;
	public static final int ICON_TYPE_MEDIUM = 2;
	public static final int ICON_TYPE_LARGE = 3;
	/**
	 * Layout selectors for getDisplayDateTime; any unknown value behaves like DATE_FORMAT_GENERIC.
	 */
	public static final int DATE_FORMAT_GENERIC = 0;
	public static final int DATE_FORMAT_FULL = 1;
	public static final int DATE_FORMAT_ONLY_DATE = 2;
	public static final int DATE_FORMAT_ONLY_TIME = 3;

	protected static XUIUtil mInstance = null;

	protected Resources mRes = null;

	protected SimpleDateFormat mDateFormat = null;
	protected SimpleDateFormat mTimeFormat = null;
	protected SimpleDateFormat mShortTimeFormat = null;
	protected SimpleDateFormat mDateShortTimeFormat = null;
	/**
	 * Epoch milliseconds of 1900-01-01 00:00 in the local zone, used as the origin when counting
	 * whole days so that day boundaries are shifted by the local offset instead of falling at UTC
	 * midnight; stays 0 if parsing fails.
	 */
	protected long mTimeZone = 0;
	protected XClickEffect mDefaultClickEffect = null;
	/**
	 * Reference screen size in dp; the scale getters divide the real screen size by these.
	 */
	protected float mScreenStandardWidth = 320.0f;
	protected float mScreenStandardHeight = 480.0f;

	/**
	 * Cached scale factors where 0 means not yet computed, so each getter fills its own field on
	 * first use.
	 */
	protected float mScaleWidth = 0f;
	protected float mScaleWidthPx = 0f;
	protected float mScaleHeight = 0f;
	protected float mScaleHeightPx = 0f;

	protected XUIUtil() {
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		mShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		mDateShortTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		try {
			mTimeZone = f.parse("1900-01-01 00:00:00").getTime();
		} catch (ParseException e) {
		}
	}

	/**
	 * Retries fetching Resources on every call until XDataService has a context, so a caller that
	 * arrives before then gets an instance whose mRes is still null.
	 */
	public static XUIUtil getInstance() {
		if (mInstance == null)
			mInstance = new XUIUtil();
		if (mInstance.mRes == null) {
			Context ctx = XDataService.getInstance().getContext();
			if (ctx != null)
				mInstance.mRes = ctx.getResources();
		}
		return mInstance;
	}

	public Resources getRes() {
		return mRes;
	}

	/**
	 * Parses "#RRGGBB" or "#RRGGBBAA", where the last pair is an opacity percentage in hex scaled
	 * to 0–255; e.g. "#FF000032" gives 0x32=50, then 255*50/100=127. Null or shorter than 7
	 * characters, or an alpha pair of 0, yields 0 (transparent black); other lengths read only the
	 * first 7 characters at full opacity, and non-hex digits make parseInt throw.
	 */
	public int stringToColor(String color) {
		int c = 0;
		if (color != null && color.length() >= 7) {
			int a = 255;
			if (9 == color.length()) {
				a = Integer.parseInt(color.substring(7, 9), 16);
				if (a <= 0)
					return 0;
				a = 255 * a / 100;
			}
			c = Color.argb(
					a,
					Integer.parseInt(color.substring(1, 3), 16),
					Integer.parseInt(color.substring(3, 5), 16),
					Integer.parseInt(color.substring(5, 7), 16));
		}
		return c;
	}

	public String getDisplayDateTime(Date date) {
		return getDisplayDateTime(date, DATE_FORMAT_GENERIC);
	}

	public String getDisplayDateTime(Date date, int type) {
		String display;
		if (date == null) {
			display = "";
		} else {
			switch (type) {
			case DATE_FORMAT_ONLY_DATE:
				display = mDateFormat.format(date);
				break;
			case DATE_FORMAT_ONLY_TIME:
				display = mTimeFormat.format(date);
				break;
			case DATE_FORMAT_FULL:
				display = mDateShortTimeFormat.format(date);
				break;
			case DATE_FORMAT_GENERIC:
			default:
				// Whole days since mTimeZone for the date and for now; their difference picks the
				// time only (today), yesterday, the day before, or the date. A date at 23:00
				// yesterday seen at 01:00 today gives deltas 1; future dates give negative deltas
				// and fall through to the date format.
				int days = (int) ((date.getTime() - mTimeZone) / 86400000);
				int deltas = (int) ((System.currentTimeMillis() - mTimeZone) / 86400000)
						- days;
				if (deltas == 0)
					display = mShortTimeFormat.format(date);
				else if (1 == deltas)
					display = mRes.getString(Res.string.text_yesterday);
				else if (2 == deltas)
					display = mRes.getString(Res.string.text_beforeday);
				else
					display = mDateFormat.format(date);
			}
		}
		return display;
	}

	public String replaceHtml(String text) {
		if (text == null || "".equals(text))
			return "";
		// Entities such as "&amp;" go first, then tags, then any leftover ( / > ) < characters,
		// including parentheses in plain text; e.g. "<b>a&amp;b</b>" becomes "ab".
		text = text.replaceAll("\\&[a-zA-Z]{1,10};", "");
		text = text.replaceAll("<[^>]*>", "");
		text = text.replaceAll("[(/>)<]", "");
		return text;
	}

	public void setButtonEnabled(View btn, boolean enabled) {
		if (btn != null) {
			btn.setEnabled(enabled);
			if (btn instanceof ImageView) {
				ImageView img = (ImageView) btn;
				Drawable d = img.getDrawable();
				if (d != null) {
					// mutate gives this view its own drawable state so the filter doesn't alter
					// other views sharing the resource. DST_OUT with source alpha 0xa8 keeps about
					// 34% of each pixel's alpha, a faded look; the color channels play no part in
					// this mode.
					d = d.mutate();
					if (enabled)
						d.clearColorFilter();
					else
						d.setColorFilter(Color.argb(0xa8, 0xff, 0x4b, 0x4b),
								PorterDuff.Mode.DST_OUT);
					img.setImageDrawable(d);
				}
			} else {
				Drawable d = btn.getBackground();
				if (d != null) {
					d = d.mutate();
					if (enabled)
						d.clearColorFilter();
					else
						d.setColorFilter(Color.argb(0xa8, 0xff, 0x4b, 0x4b),
								PorterDuff.Mode.DST_OUT);
					btn.setBackgroundDrawable(d);
				}
			}
		}
	}
	
	/**
	 * 根据颜色的RGB值获取带#前缀的字符串形式
	 * @param color 
	 * @return #RRGGBB
	 **/
	public String colorToString(int color) {
		// Alpha is dropped; colorToARGB keeps it.
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return new StringBuilder(8).append('#')
				.append(XCoder.getInstance().toHexString(red, 2))
				.append(XCoder.getInstance().toHexString(green, 2))
				.append(XCoder.getInstance().toHexString(blue, 2)).toString();
	}
	
	/**
	 * 根据颜色的RGB值获取带#前缀的字符串形式
	 * @param color 
	 * @return #RRGGBBAA
	 **/
	public String colorToARGB(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		// Alpha becomes the 0–100 percentage that stringToColor reads back, e.g. 255 -> 100 ->
		// 0x64; the round trip can lose a step, since 128 -> 50 -> 127.
		if (alpha > 0) alpha = alpha * 100 / 255;
		return new StringBuilder(9).append('#')
				.append(XCoder.getInstance().toHexString(red, 2))
				.append(XCoder.getInstance().toHexString(green, 2))
				.append(XCoder.getInstance().toHexString(blue, 2))
				.append(XCoder.getInstance().toHexString(alpha, 2)).toString();
	}

	public int dipToPx(Context context, int dip) {
		// Uses scaledDensity, which includes the user's font scale, and adds 0.5 to round to the
		// nearest pixel; e.g. scaledDensity 1.5 and 3 dip give 4.5+0.5 -> 5.
		int dpi = (int) (context.getResources().getDisplayMetrics().scaledDensity * dip + 0.5);
		return dpi;
	}

	public int dipToPx(int dip) {
		int dpi = (int) (mRes.getDisplayMetrics().scaledDensity * dip + 0.5);
		return dpi;
	}

	public float dipToPx(float dip) {
		// Unrounded, for fractional sizes.
		float d = (float) (mRes.getDisplayMetrics().scaledDensity * dip);
		return d;
	}

	public float getWidthScale() {
		if (0f == mScaleWidth) {
			DisplayMetrics m = mRes.getDisplayMetrics();
			float scale = m.scaledDensity;
			// Width in scaled dp against the 320 reference; e.g. 1080 px at scaledDensity 3 gives
			// 360/320 = 1.125, while getWidthScalePx gives 1080/320 = 3.375.
			mScaleWidth = (float) (m.widthPixels / scale / mScreenStandardWidth);
		}
		return mScaleWidth;
	}

	public float getWidthScalePx() {
		if (0f == mScaleWidthPx) {
			DisplayMetrics m = mRes.getDisplayMetrics();
			mScaleWidthPx = (float) (m.widthPixels / mScreenStandardWidth);
		}
		return mScaleWidthPx;
	}

	public float getHeightScale() {
		if (0f == mScaleHeight) {
			DisplayMetrics m = mRes.getDisplayMetrics();
			float scale = m.scaledDensity;
			// Same computation against the 480 reference height.
			mScaleHeight = (float) (m.heightPixels / scale / mScreenStandardHeight);
		}
		return mScaleHeight;
	}

	public float getHeightScalePx() {
		if (0f == mScaleHeightPx) {
			DisplayMetrics m = mRes.getDisplayMetrics();
			mScaleHeightPx = (float) (m.heightPixels / mScreenStandardHeight);
		}
		return mScaleHeightPx;
	}

	public float getScreenStandardWidth() {
		return mScreenStandardWidth;
	}

	public float getScreenStandardHeight() {
		return mScreenStandardHeight;
	}

	/**
	 * Returns true only when the view has a drawable to filter or clear.
	 */
	public boolean darkenImage(ImageView img, boolean darken) {
		if (img != null) {
			Drawable d = img.getDrawable();
			if (d != null) {
				if (darken)
					d.setColorFilter(Color.argb(0xa8, 0xff, 0x4b, 0x4b),
							PorterDuff.Mode.DST_OUT);
				else
					d.clearColorFilter();
				return true;
			}
		}
		return false;
	}

	public XClickEffect getDefaultClickEffect() {
		return mDefaultClickEffect;
	}

	public void setDefaultClickEffect(XClickEffect defaultClickEffect) {
		this.mDefaultClickEffect = defaultClickEffect;
	}

	public Bitmap getDefaultIconBitmap(int type) {
		return null;
	}

	/**
	 * Writes a scaled-down PNG only when the source exceeds width or height; returns false without
	 * writing when it already fits, and on any error, which is logged. The ratio is the smaller of
	 * width/srcWidth and height/srcHeight, with height ignored when not positive; e.g. 800x600
	 * into 400x400 gives min(0.5, 0.667) = 0.5, a 400x300 file.
	 */
	public boolean resizeImageTo(String srcImageFile, int width, int height,
			String destImageFile) {
		if (srcImageFile != null) {
			try {
				Bitmap img = XBitmapPool.getInstance().loadBitmap(srcImageFile);
				if (img != null) {
					int srcWidth = img.getWidth();
					int srcHeight = img.getHeight();
					if (srcWidth > width || srcHeight > height) {
						float ratio = 1.0f * width / srcWidth;
						if (height > 0) {
							float r = 1.0f * height / srcHeight;
							if (r < ratio)
								ratio = r;
						}
						Bitmap newImg = Bitmap.createBitmap(
								(int) (srcWidth * ratio),
								(int) (srcHeight * ratio), Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(newImg);
						// Bitmap filtering and anti-aliasing on every draw through this canvas
						// smooth the scaled pixels.
						PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(
								0,
								Paint.FILTER_BITMAP_FLAG
										| Paint.ANTI_ALIAS_FLAG);
						c.setDrawFilter(filter);
						Matrix matrix = new Matrix();
						matrix.postScale(ratio, ratio);
						c.drawBitmap(img, matrix, null);

						FileOutputStream dst = new FileOutputStream(
								destImageFile);
						// PNG is lossless, so the quality argument of 100 has no effect.
						newImg.compress(Bitmap.CompressFormat.PNG, 100, dst);
						dst.flush();
						dst.close();
						if (!newImg.isRecycled())
							newImg.recycle();
						return true;
					}
				}
			} catch (Exception e) {
				XLog.getLog().error("XUIUtil.resizeImageTo error: ", e);
			}
		}
		return false;
	}

	/**
	 * Same fit rule and PNG output as the path overload, for a bitmap already in memory; only the
	 * new scaled bitmap is recycled.
	 */
	public boolean resizeImageTo(Bitmap srcImage, int width, int height,
			String destImageFile) {
		if (srcImage != null) {
			try {
				int srcWidth = srcImage.getWidth();
				int srcHeight = srcImage.getHeight();
				if (srcWidth > width || srcHeight > height) {
					float ratio = 1.0f * width / srcWidth;
					if (height > 0) {
						float r = 1.0f * height / srcHeight;
						if (r < ratio)
							ratio = r;
					}
					Bitmap newImg = Bitmap.createBitmap(
							(int) (srcWidth * ratio),
							(int) (srcHeight * ratio), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(newImg);
					PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(
							0, Paint.FILTER_BITMAP_FLAG
									| Paint.ANTI_ALIAS_FLAG);
					c.setDrawFilter(filter);
					Matrix matrix = new Matrix();
					matrix.postScale(ratio, ratio);
					c.drawBitmap(srcImage, matrix, null);

					FileOutputStream dst = new FileOutputStream(
							destImageFile);
					newImg.compress(Bitmap.CompressFormat.PNG, 100, dst);
					dst.flush();
					dst.close();
					if (!newImg.isRecycled())
						newImg.recycle();
					return true;
				}
			} catch (Exception e) {
				XLog.getLog().error("XUIUtil.resizeImageTo error: ", e);
			}
		}
		return false;
	}

	/**
	 * Same fit rule as resizeImageTo but writes JPEG at quality 90, which drops alpha and some
	 * detail.
	 */
	public boolean shrinkImage(Bitmap srcImage, int width, int height,
			String destImageFile) {
		if (srcImage != null) {
			try {
				int srcWidth = srcImage.getWidth();
				int srcHeight = srcImage.getHeight();
				if (srcWidth > width || srcHeight > height) {
					float ratio = 1.0f * width / srcWidth;
					if (height > 0) {
						float r = 1.0f * height / srcHeight;
						if (r < ratio)
							ratio = r;
					}
					Bitmap newImg = Bitmap.createBitmap(
							(int) (srcWidth * ratio),
							(int) (srcHeight * ratio), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(newImg);
					PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(
							0, Paint.FILTER_BITMAP_FLAG
									| Paint.ANTI_ALIAS_FLAG);
					c.setDrawFilter(filter);
					Matrix matrix = new Matrix();
					matrix.postScale(ratio, ratio);
					c.drawBitmap(srcImage, matrix, null);

					FileOutputStream dst = new FileOutputStream(
							destImageFile);
					newImg.compress(Bitmap.CompressFormat.JPEG, 90, dst);
					dst.flush();
					dst.close();
					if (!newImg.isRecycled())
						newImg.recycle();
					return true;
				}
			} catch (Exception e) {
				XLog.getLog().error("XUIUtil.shrinkImage error: ", e);
			}
		}
		return false;
	}

	public void setOverScrollMode(View v, int mode) {
		// SDK is the API level as a string. Above 9 the view's own setOverScrollMode is called; on
		// 8 and 9 a setEnableExcessScroll method is tried instead, with mode 2
		// (View.OVER_SCROLL_NEVER) mapped to false. Reflection failures, including a view without
		// the method, are swallowed, so the call then does nothing.
		int sdk = Integer.valueOf(Build.VERSION.SDK);
		if (sdk > 9) {
			try {
				Method m = v.getClass().getMethod("setOverScrollMode",
						int.class);
				if (m != null)
					m.invoke(v, mode);
			} catch (Exception e) {
			}
		} else if (sdk >= 8) {
			try {
				Method m = v.getClass().getMethod("setEnableExcessScroll",
						boolean.class);
				if (m != null)
					m.invoke(v, (2 == mode ? false : true));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 on API 9 or lower, or when reflection fails.
	 */
	public int getOverScrollMode(View v) {
		int sdk = Integer.valueOf(Build.VERSION.SDK);
		if (sdk > 9) {
			try {
				Method m = v.getClass().getMethod("getOverScrollMode");
				if (m != null) {
					Object r = m.invoke(v);
					if (r != null)
						return (Integer) r;
				}
			} catch (Exception e) {
			}
		}
		return 0;
	}

	// "@action[?k=v&...]" names an intent action, "package[/class][?k=v&...]"
	// an application, and "scheme://..." a VIEW uri.
	public Intent getOpenAppIntent(Context context, String androidIntent,
			String fallbackUrl, Intent intent) {
		Intent returnIntent = null;
		if (intent == null)
			intent = new Intent();

		String fullUrl = androidIntent;
		String data = null;
		boolean valid = false;

		if (fullUrl != null && fullUrl.length() > 0) {
			int prmIndex = fullUrl.indexOf('?');
			int protocolIndex = fullUrl.indexOf("://");
			// Action form: the text after '@' up to '?' is the action, applied only if some
			// activity resolves it, and clearing fullUrl skips the package lookup below; e.g.
			// "@android.settings.SETTINGS?x=1" gives that action plus extra x=1.
			if (fullUrl.startsWith("@")) {
				Intent t;
				if (prmIndex > 0) {
					t = new Intent(fullUrl.substring(1, prmIndex));
					data = fullUrl.substring(prmIndex + 1);
				} else
					t = new Intent(fullUrl.substring(1));
				if (checkIntent(context, t)) {
					valid = true;
					returnIntent = intent;
					intent.setAction(t.getAction());
				}
				fullUrl = null;
			} else if (prmIndex > 0
					&& (protocolIndex <= 0 || protocolIndex > prmIndex)) {
				fullUrl = fullUrl.substring(0, prmIndex);
				data = androidIntent.substring(prmIndex + 1);
			} else if (protocolIndex > 0) {
				Uri uri = Uri.parse(fullUrl);
				Intent t = new Intent("android.intent.action.VIEW", uri);
				if (checkIntent(context, t)) {
					intent.setAction("android.intent.action.VIEW");
					intent.setData(uri);
					return intent;
				}
				fullUrl = null;
			}
		} else
			fullUrl = null;

		// Whatever remains in fullUrl, including a bare string with neither '?' nor "://", is read
		// as package[/class].
		if (fullUrl != null && setCallIntent(context, fullUrl, intent)) {
			valid = true;
			returnIntent = intent;
		}

		if (valid && data != null) {
			// Only tokens with a key before '=' become string extras, e.g. "a=1&b&=2" adds only a;
			// this runs for the action and package forms only.
			StringTokenizer st = new StringTokenizer(data, "&");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				int i = t.indexOf('=');
				if (i > 0) {
					String key = t.substring(0, i);
					String value = t.substring(i + 1);
					intent.putExtra(key, value);
				}
			}
		} else if (!valid) {
			// With nothing resolved, a non-empty fallbackUrl is opened with VIEW without checking
			// that anything handles it; otherwise the result is null.
			if (fallbackUrl != null && fallbackUrl.length() > 0) {
				valid = true;
				returnIntent = intent;
				intent.setAction("android.intent.action.VIEW");
				intent.setData(android.net.Uri.parse(fallbackUrl));
			}
		}
		return returnIntent;
	}

	/**
	 * Splits at the first '/' into package and class; a package that the lookup can't find gives
	 * false. Without a class, the first launcher activity is used, or failing that the first MAIN
	 * activity; with a class, only the package is checked. setFlags replaces any flags the caller
	 * put on intent.
	 */
	protected boolean setCallIntent(Context context, String fullUrl,
			Intent intent) {
		PackageManager pm = null;
		String packageName = fullUrl;
		String className = null;
		PackageInfo info = null;
		boolean valid = false;
		int i = fullUrl.indexOf('/');
		if (i > 0) {
			className = fullUrl.substring(i + 1);
			packageName = fullUrl.substring(0, i);
		}
		try {
			pm = context.getPackageManager();
			info = pm.getPackageInfo(packageName, 0);
		} catch (Exception e) {
		}
		if (info != null) {
			if (className == null) {
				Intent intent2 = new Intent();
				intent2.setPackage(packageName);
				intent2.setAction(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> ris = pm.queryIntentActivities(intent2, 0);
				if (ris == null || ris.size() <= 0) {
					intent2.removeCategory(Intent.CATEGORY_LAUNCHER);
					ris = pm.queryIntentActivities(intent2, 0);
				}
				if (ris != null && ris.size() > 0) {
					className = ris.get(0).activityInfo.name;
					intent.setClassName(packageName, className);
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					valid = true;
				}
			} else {
				valid = true;
				intent.setClassName(packageName, className);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}
		}
		return valid;
	}

	/**
	 * True when at least one activity can handle the intent.
	 */
	public boolean checkIntent(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

		if (ris != null && ris.size() > 0)
			return true;

		return false;
	}
}
