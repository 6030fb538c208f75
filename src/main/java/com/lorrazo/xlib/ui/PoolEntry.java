/*
 * A soft reference to a cached bitmap that records the path it was loaded from, so the pool can
 * remove the matching map key once the collector enqueues the reference.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Bitmap软引用实体, 记录图像路径及是否固定
 */
class PoolEntry extends SoftReference<Bitmap>{
	public String path=null;

	public boolean pinned=false;
	final XBitmapPool pool;

	public PoolEntry(XBitmapPool pool, Bitmap bmp, ReferenceQueue queue, String path) {
        super(bmp, queue);
        this.pool = pool;
        this.path = path;
    }
}
