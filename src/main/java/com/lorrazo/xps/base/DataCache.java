/*
 * Keeps a static map, created on first retain, from the decimal string of an XPSData hashCode to a
 * reference-counted entry. retainData stores the data or raises its count and returns the hash.
 * Callers pass that hash to takeData to lower the count, which removes the entry at zero, or to
 * peekData to read without changing it. Both lookups return null before any retain or for an
 * unknown hash.
 */
package com.lorrazo.xps.base;

import com.lorrazo.info.XPSData;

import java.util.HashMap;

/**
 * 以hash值为键缓存{@link CacheEntry}形式的数据并统计引用次数<br>
 * retainData - 存入数据或增加引用次数<br>
 * takeData - 取出数据并减少引用次数<br>
 * peekData - 只取出数据<br>
 *
 */
public final class DataCache {
	/**
	 * DataCache的缓存数据组合
	 */
    private static HashMap<String, CacheEntry> dataCache = null;


    /**
	 * 取出hash对应的数据并减少其引用次数<br>
	 * 引用次数小于或等于0时从缓存中删除
     * @return 缓存的数据，没有则为null
     */
    public static XPSData takeData(int hash) {
        if (dataCache != null) {
        	CacheEntry entry = dataCache.get(String.valueOf(hash));
            if (entry != null) {
            	//减少引用次数
            	entry.refCount--;
            	// Example: data retained twice has count 2; the first take leaves it stored at 1,
            	// the second drops it to 0 and removes it, yet both calls return the data.
            	if (entry.refCount <= 0) {
            		//如果引用次数小于或等于0,则删除该hash数值
            		dataCache.remove(String.valueOf(hash));
            	}
                return entry.data;
            } 
        }
        return null;
    }

    /**
	 * peekData 和 takeData的区别 <br>
	 * 在于不减少引用次数<br>
	 * 就是仅获取操作
     * @return 缓存的数据，没有则为null
     */
    public static XPSData peekData(int hash) {
        if (dataCache != null) {
            CacheEntry entry = dataCache.get(String.valueOf(hash));
            if (entry != null) {
                return entry.data;
            }
        }
        return null;
    }

    /**
     * 以数据的hash值为key存入数据；已存在时增加引用次数
     * @return 数据的hash值
     */
    public static synchronized int retainData(XPSData data) {
        if (dataCache == null) {
            dataCache = new HashMap<String, CacheEntry>(8);
        }
        
        // Data whose hashCode equals that of a stored entry only raises that entry's count, and
        // the first stored object stays the one returned; null data throws NullPointerException
        // here.
        int hash = data.hashCode();
        CacheEntry entry = dataCache.get(String.valueOf(hash));
        if (entry == null) {
            entry = new CacheEntry(data);
            dataCache.put(String.valueOf(hash), entry);
        } else {
        	entry.refCount++;
        }
        return hash;
    }
}
