/*
 * Static helpers for Android views, bitmaps, intents, display size and tap timing. The main path
 * is parseUrlIntent: it sorts the string into an action, a package or component, or a URI. It
 * checks actions and URIs with canResolve and hands package strings to setComponentFromPackage,
 * then copies any query parameters into extras. Bitmap load failures are reported through
 * Logger.getCurrent(). isRapidTap keeps one static timestamp shared by all callers, so every call
 * both tests it and resets it.
 */
package com.lorrazo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.StringTokenizer;

/**
 * General Utilities
 */
public final class AppUtils {
	/**
	 * Transform dp to pixel
	 * 
	 * @param context
	 *            App context
	 * @param dp
	 *            dp value
	 * @return pixel value
	 */
	public static int dpToPx(Context context, int dp) {
		// scaledDensity includes the user's font scale, not just screen density. Adding 0.5 before
		// the cast rounds to nearest: dp 3 at 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		final float density = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (dp * density + 0.5);
	}

	/**
	 * 加载图片
	 * 
	 * @param iconPath
	 *            图片地址
	 * @return 图片，或没有则为 null
	 */
	public static Bitmap loadBitmap(String iconPath) {
		// A null or empty path and a missing file both give null. Any Throwable from decoding,
		// including errors such as running out of memory, is logged and also gives null.
		if (iconPath != null && iconPath.length() > 0)
			try {
				final File imageFile = new File(iconPath);
				if (imageFile.exists()) {
					return BitmapFactory.decodeFile(iconPath);
				}
			} catch (Throwable e) {
				Logger.getCurrent().logException("Load image error: ", e);
			}
		return null;
	}

	/**
	 * Load bitmap from assets
	 * 
	 * @param assetsManager
	 *            Application assets manager
	 * @param localPath
	 *            Local path in assets
	 * @return Bitmap，null if not exists or any exception has occurred
	 */
	public static Bitmap loadAssetBitmap(AssetManager assetsManager,
			String localPath) {
		try {
			InputStream is = assetsManager.open(localPath);
			if (is != null)
				return BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
		} catch (IOException exio) {
			// Only the path is logged, not the exception, and the method then returns null.
			Logger.getCurrent().error("Load assets image error: " + localPath);
		}

		return null;
	}

	/**
	 * For an ImageView the filter goes on its image drawable, for other views on the background.
	 * mutate() gives the drawable its own state so the filter does not spread to other users of
	 * the same resource. DST_OUT keeps destination times (1 - source alpha), so alpha 0xA8
	 * (168/255) leaves about 34% opacity and the colour channels have no effect.
	 */
	public static void setViewEnabled(View v, boolean enabled) {
		if (v != null) {
			v.setEnabled(enabled);
			if (v instanceof ImageView) {
				final ImageView img = (ImageView) v;
				Drawable d = img.getDrawable();
				if (d != null) {
					d = d.mutate();
					if (enabled)
						d.clearColorFilter();
					else
						d.setColorFilter(Color.argb(0xA8, 0xFF, 0x4B, 0x4B),
								PorterDuff.Mode.DST_OUT);
					img.setImageDrawable(d);
				}
			} else {
				Drawable d = v.getBackground();
				if (d != null) {
					d = d.mutate();
					if (enabled)
						d.clearColorFilter();
					else
						d.setColorFilter(Color.argb(0xA8, 0xFF, 0x4B, 0x4B),
								PorterDuff.Mode.DST_OUT);
					v.setBackgroundDrawable(d);
				}
			}
		}
	}

	public static final int[] emptyState = new int[0];
	/**
	 * State sets used by createStateDrawable; emptyState matches any state.
	 */
	public static final int[] selectedState = new int[] { android.R.attr.state_selected };
	public static final int[] pressedState = new int[] { android.R.attr.state_pressed };
	
	/**
	 * StateListDrawable uses the first entry that matches, so the empty catch-all state must be
	 * added last or it would hide the selected and pressed entries. Selected and pressed share one
	 * yellow drawable.
	 */
	public static StateListDrawable createStateDrawable() {
		final StateListDrawable imgDrawable = new StateListDrawable();
		final ColorDrawable specialBg = new ColorDrawable(Color.YELLOW);
		imgDrawable.addState(selectedState, specialBg);
		imgDrawable.addState(pressedState, specialBg);
		final ColorDrawable normalBg = new ColorDrawable(Color.TRANSPARENT);
		imgDrawable.addState(emptyState, normalBg);
		return imgDrawable;
	}

	/**
	 * 将应用程序URL地址转换为Intent对象，支持的URL协议为：
	 * <ul>
	 * <li>@ 表示调用动作，后跟Intent参数串</li>
	 * <li>pkg/component 表示包名和Activity名称，后跟Intent参数串</li>
	 * <li>scheme://... 表示以查看动作打开的URI</li>
	 * </ul>
	 * @param context	应用程序上下文
	 * @param actiData		应用程序URL
	 * @param defUrl		缺省URL
	 * @return Intent对象，无法解析且没有缺省URL时为 null
	 */
	public static Intent parseUrlIntent(Context context, final String actiData, String defUrl) {
		final Intent result = new Intent();
		String pkgId = null, param = null;
		boolean parsed = false;
		
		// Split "pkg?param"
		if( actiData != null && actiData.length() > 0 ) {
			// pos and hostIndex pick the form. An "@" prefix means an action; a '?' with no "://"
			// before it means a package with parameters; no "://" after index 0 means a plain
			// package; anything else is treated as a URI.
			int pos = actiData.indexOf('?');
			int hostIndex = actiData.indexOf("://");
			if( actiData.startsWith("@") ) {
				// <action> [uri params]
				Intent tempIntent;
				// For example "@android.intent.action.DIAL?x=1" gives action
				// "android.intent.action.DIAL" and param "x=1".
				if( pos > 0 ) {
					tempIntent = new Intent(actiData.substring(1, pos));
					param = actiData.substring(pos + 1);
				}
				else {
					tempIntent = new Intent(actiData.substring(1));
					param = null;
				}
				// The action is kept only if some activity handles it; otherwise parsed stays
				// false and the default URL decides the result.
				if( canResolve(context, tempIntent) ) {
					result.setAction(tempIntent.getAction());
					parsed = true;
				}
			}
			else if( pos > 0 && (hostIndex <= 0 || hostIndex > pos) ) {
				// <package>/<component> [params]
				pkgId = actiData.substring(0, pos);
				// For example "com.x/.Main?a=1&b" gives pkgId "com.x/.Main" and param "a=1&b".
				param = actiData.substring(pos + 1);
			}
			else if( hostIndex <= 0 ) {
				// <package>/<component>
				pkgId = actiData;
			}
			else {
				// scheme://... URI
				// Match URI
				final Uri uri = Uri.parse(actiData);
				// A resolvable URI returns at once with no extras, and its query stays inside the
				// URI. An unresolvable URI falls through to the default URL.
				if( canResolve(context, new Intent(Intent.ACTION_VIEW, uri)) ) {
					// 支持该协议
					result.setAction(Intent.ACTION_VIEW);
					result.setData(uri);
					return result;
				}
			}
		}

		// pkgId may still carry "/component"; setComponentFromPackage splits it.
		if( pkgId != null && setComponentFromPackage( context, pkgId, result ) ) {
			parsed = true;
		}
		
		// 解析URI参数
		if( parsed && param != null ) {
			// Pairs are split on '&' and then at the first '='. Tokens with no '=' or a leading
			// '=' are skipped, values are not URL-decoded, and a repeated key keeps its last
			// value. With "a=1&b" only a=1 becomes an extra.
			StringTokenizer token = new StringTokenizer(param, "&");
			while( token.hasMoreTokens() ) {
				String v = token.nextToken();
				int eq = v.indexOf('=');
				if( eq > 0 ) {
					String key = v.substring(0, eq);
					String value = v.substring(eq + 1);
					result.putExtra(key, value);
				}
			}
			return result;
		}
		else if( parsed ) {
			return result;
		}
		else if( defUrl != null && defUrl.length() > 0 ) {
			// The default URL is used as given, without a canResolve check.
			result.setAction(Intent.ACTION_VIEW);
			result.setData(Uri.parse(defUrl));
			return result;
		}
		return null;
	}
	
	/**
	 * The string is split at the first '/'. A package that is not installed makes getPackageInfo
	 * throw; that exception is swallowed, so pkg stays null and the result is false.
	 */
	private static boolean setComponentFromPackage(Context context, String pkgId, Intent intent) {
		String cmp = null;
		int i = pkgId.indexOf('/');
		if( i > 0 ) {
			cmp = pkgId.substring(i + 1);
			pkgId = pkgId.substring(0, i);
		}
		// Open in packageName/component
		PackageInfo pkg = null;
		PackageManager pm = null;
		try {
			pm = context.getPackageManager();
			pkg = pm.getPackageInfo(pkgId, 0);
		}
		catch(Exception e) {
			
		}
		if( pkg != null ) {
			// With no component, the launcher activity is preferred, then any MAIN activity in the
			// package; the first match is used.
			if( cmp == null ) {
				Intent findIntent = new Intent();
				findIntent.setPackage(pkgId);
				findIntent.setAction(Intent.ACTION_MAIN);
				findIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> acts = pm.queryIntentActivities(findIntent, 0);
				if( acts == null || acts.size() <= 0 ) {
					// Find any be alias
					findIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
					acts = pm.queryIntentActivities(findIntent, 0);
				}
				if( acts != null && acts.size() > 0 ) {
					intent.setClassName(pkgId, acts.get(0).activityInfo.name);
					intent.setAction(Intent.ACTION_MAIN);
					// setFlags replaces any earlier flags before the history flag is added.
					// NEW_TASK lets the intent start from a non-Activity context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					return true;
				}
			}
			else {
				// With an explicit component only the package is looked up; the class name is set
				// as given.
				intent.setClassName(pkgId, cmp);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 测试Intent是否可以解析
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param intent
	 *            intent对象
	 * @return Intent对象可解析返回True，否则为false
	 */
	private static boolean canResolve(Context context, Intent intent) {
		// Activity exists?
		final PackageManager packageManager = context.getPackageManager();
		// Flags 0 means activities without the DEFAULT category also count as matches.
		final List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, 0);
		if (list != null && list.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * getMetrics fills in the area the app can use. On API 13 to 16, only width and height are
	 * replaced with the full display size. On 17 and later getRealMetrics refills the whole
	 * object. Below 13, or when reflection fails, the getMetrics values stay.
	 */
	public static DisplayMetrics getRealMetrics(Context context) {
		// careful: android:layout_width="wrap_content"?
		// this value will include the missing part by System Bar
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		if (Build.VERSION.SDK_INT == 13) {
			try {
				Method mMethodH = display.getClass().getMethod("getRealHeight");
				dm.heightPixels = (Integer) mMethodH.invoke(display);
				Method mMethodW = display.getClass().getMethod("getRealWidth");
				dm.widthPixels = (Integer) mMethodW.invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT >= 17) {
			try {
				Method mMethod = display.getClass().getMethod("getRealMetrics",
						DisplayMetrics.class);
				mMethod.invoke(display, dm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT > 13) {
			try {
				Method mMethodH = display.getClass().getMethod("getRawHeight");
				dm.heightPixels = (Integer) mMethodH.invoke(display);
				Method mMethodW = display.getClass().getMethod("getRawWidth");
				dm.widthPixels = (Integer) mMethodW.invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dm;
	}
	
	private static long lastClickTime = 0;
	/**
	 * The first call sees lastClickTime 0 and returns false. Calls at 1000 and 1500 ms give dt
	 * 500, so true; a later call at 2400 gives 900, so false. A clock that moves backward gives dt
	 * <= 0, so false.
	 */
	public static boolean isRapidTap() {
		final long curTime = System.currentTimeMillis();
		final long dt = curTime - lastClickTime;
		lastClickTime = curTime;
		return dt > 0 && dt < 800;
	}
}
