/*
 * Keeps one serialized AdData per ad unit in the app's cache directory, under a path prefix built
 * from the unit id, with the ad's images expected under the same prefix. load reads the ".info"
 * file into an existing AdData through update. The static save writes to the prefix the ad reports
 * through getCachePath, so save and load meet only when that path came from getCachedPath. Errors
 * on either side are logged and swallowed.
 */
package com.lorrazo.ads.impl;

import android.content.Context;

import com.lorrazo.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 广告缓存: 每个版位的下一个广告存于 &lt;cachePath&gt;.info, 其图片存于 &lt;cachePath&gt;*.
 */
public final class AdCache {
	private final String dir;

	public AdCache(Context context) {
		dir = context.getCacheDir().getAbsolutePath();
	}

	/** 版位广告文件的路径前缀 */
	public final String getCachedPath(String unitId) {
		return dir + "/xadmob_" + unitId;
	}

	/** 读取版位的缓存广告到ad中 */
	public final void load(String unitId, AdData ad) {
		File file = new File(getCachedPath(unitId) + ".info");
		// A unit with no cached file leaves ad untouched.
		if (!file.exists())
			return;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			ad.update((AdData) in.readObject());
			in.close();
		} catch (Exception e) {
			Logger.getCurrent().logException("Load ad cache error: ", e);
		}
	}

	/** 保存广告到 &lt;cachePath&gt;.info */
	public static void save(AdData ad) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ad.getCachePath() + ".info"));
			out.writeObject(ad);
			out.close();
		} catch (Exception e) {
			Logger.getCurrent().logException("Save ad cache error: ", e);
		}
	}
}
