/*
 * Pairs cached XPSData with its reference count, which starts at one.
 */
package com.lorrazo.xps.base;

import com.lorrazo.info.XPSData;

/**
 * {@link DataCache}中的缓存项：数据及其引用次数
 * 
 *
 */
final class CacheEntry {
    XPSData data;
    int refCount = 1;

    public CacheEntry(XPSData data) {
        this.data = data;
    }
}
