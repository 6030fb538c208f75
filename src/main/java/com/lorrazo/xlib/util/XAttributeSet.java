/*
 * A case-insensitive attribute store that is filled from a HashMap or a JSONObject and whose
 * getters convert stored strings, numbers, booleans and nested maps into typed results. Every
 * write lowercases the key, and every read lowercases the name before looking it up. Names that
 * contain '/' are paths, which getSubset and get walk through nested maps. The no-argument
 * constructor leaves mData null, so setData or the sized constructor must run before get or
 * getSubset is used with a plain name, because both read mData directly.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lorrazo.xlib.ui.XUIUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 属性设置包装类
 */
public class XAttributeSet implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 键值对数据
	 */
	protected HashMap<String, Object> mData;
	
	/**
	 * 构造实例
	 */
	public XAttributeSet() {
	}
	
	/**
	 * 创建指定空间的Map实例
	 * @param initial 初始化空间
	 */
	public XAttributeSet(int initial) {
		mData = new HashMap<String, Object>(initial);
	}
	
	/**
	 * 获得键值对
	 * @return 数据映射
	 */
	public HashMap<String, Object> getData() {
		// Returns the internal map itself rather than a copy, so entries put through it skip the
		// lowercasing done by setData and setAttribute.
		return mData;
	}

	/**
	 * 设置键值对
	 * @param data 数据映射
	 */
	@SuppressWarnings("unchecked")
	public void setData(HashMap<String, ? extends Object> data) {
		// 数据映射
		if (mData != null) mData.clear();
		if (data != null) {
			// A map is created only when none exists; otherwise the cleared existing map is reused
			// and the size hint is unused.
			if (mData == null) mData = new HashMap<String, Object>(data.size());
			
			// 键值
			Object obj;
			String key;
			for (Map.Entry<String, ? extends Object> it : data.entrySet()) {
				key = it.getKey();
				obj = it.getValue();
				// Null values are dropped, so they read back as absent. Keys that differ only in
				// case end up under one lowercase key, and whichever is iterated last wins.
				if (obj != null) mData.put(key.toLowerCase(), obj);
			}
		}
	}
	
	/**
	 * 从JSON数据包解析键值对数据
	 * @param json Json数据包
	 */
	public void setData(JSONObject json) {
		if (mData != null) mData.clear();
		if (json != null) {
			try {
				if (mData == null) mData = new HashMap<String, Object>(json.length());
				
				// 键值
				Object obj;
				String key;
				@SuppressWarnings("rawtypes")
				Iterator iter = json.keys();
				while (iter.hasNext()) {
					key = (String)iter.next();
					obj = json.get(key);
					// JSONObject.NULL is skipped so that JSON nulls behave like missing keys.
					if ((obj != null) && (obj != JSONObject.NULL))
						mData.put(key.toLowerCase(), obj);
				}
				
			} catch (JSONException e) {
				// The map was already cleared, so entries copied before the failure stay in it and
				// later ones are lost.
				XLog.getLog().error("XAttributeSet json error:", e);
			}
		}
	}

	/**
	 * 设置属性值
	 * @param name  属性节点名字
	 * @param value 属性节点数值
	 */
	public void setAttribute(String name, Object value) {
		// Does nothing until the map exists.
		if (mData != null) {
			if (value == null) {
				mData.remove(name.toLowerCase());
			} else {
				mData.put(name.toLowerCase(), value);
			}
		}
	}
	
	/**
	 * 获得属性的数量
	 * @return 属性数量,如果没有则返回0
	 */
	public int size() {
		return (mData == null) ? 0 : mData.size();
	}
	
	/**
	 * 获得子集合(支持分层次的属性子集合)
	 * @param name 需求的子集属性名称(如果为null或无,则返回null)
	 * @return 新的数据子集合(如果为内部数据为null或无,亦返回null)
	 */
	public XAttributeSet getSubset(String name) {
		if (name == null) return null;
		
		int fi;
		String mName = name;
		XAttributeSet container = this;
		// A path must have a non-empty first segment. For "a/b/c" the loop takes subset "a", then
		// "b" within it, and finally resolves "c". A leading '/' falls through to a plain lookup.
		if ((mName.indexOf('/') > 0)) {
			mName = mName.toLowerCase();
			fi = mName.indexOf('/');
			while (fi > 0) {
				container = container.getSubset(mName.substring(0, fi));
				if (container == null) return null;
				mName = mName.substring(fi + 1);
				fi = mName.indexOf('/');
			}
			return container.getSubset(mName);
		}

		Object obj = mData.get(mName.toLowerCase());
		if (obj == null) {
			return null;
			
		} else if (obj instanceof HashMap<?,?>) {
			XAttributeSet subset = new XAttributeSet();
			// setData copies the entries into a new map, so adding or removing entries in the
			// returned subset leaves this set unchanged.
			subset.setData((HashMap<String, Object>) obj);
			return subset;
			
		} else if (obj instanceof JSONObject) {
			XAttributeSet subset = new XAttributeSet();
			subset.setData((JSONObject) obj);
			return subset;
			
		} else if (obj instanceof String) {
			// A string value is treated as the name of another key in this same set. It is
			// followed one hop, and only to a HashMap: "theme" -> "dark" with "dark" mapped to a
			// map returns the "dark" subset.
			obj = mData.get(obj.toString().toLowerCase());
			if ((obj != null) && (obj instanceof HashMap<?,?>)) {
				XAttributeSet subset = new XAttributeSet();
				subset.setData((HashMap<String, Object>) obj);
				return subset;			
			}
		}
			
		return null;
	}	
	
	/**
	 * 获取属性节点对象
	 * @param name 需要获取的属性名称
	 * @return 属性对象(指定属性不存在,则返回null)
	 */
	protected Object get(String name) {
		if (name != null) {
			name = name.toLowerCase();
			// Splits at the last '/' into parent path and leaf, so "a/b/c" resolves subset "a/b"
			// and then reads "c" there.
			int fi = name.lastIndexOf('/');
			if (fi > 0) {
				XAttributeSet container = getSubset(name.substring(0, fi));
				return (container == null) ? null
						: container.get(name.substring(fi + 1));
			} else {
				return mData.get(name);
			}
		}
		return null;
	}
	
	/**
	 * 检测指定键值是否为有效数值
	 * @param name 属性名称
	 * @return true:有效数值;false:无数值|长度=0
	 */
	public boolean hasAttribute(String name) {
		Object obj = get(name);
		if (obj == null) {
			return false;
		} else if (obj instanceof String) {
			return (((String)obj).length() > 0);
		}
		return true;
	}
	
	/**
	 * 获得属性节点的布尔数值
	 * @param name      需要获取的属性名称
	 * @return 布尔数值(如果指定的属性不存在,则返回false)
	 */
	public boolean getBoolean(String name) {
		Object obj = get(name);
		if (obj == null) {
			return false;
		} else if (obj instanceof String) {
			String txt = obj.toString();
			// Only "1" or "true" in any case count as true; "yes" is false.
			return ("1".equals(txt) || "true".equalsIgnoreCase(txt));

		} else if (obj instanceof Number) {
			// Uses the truncated integer, so 2 is false and 1.9 is true.
			return ((Number) obj).intValue() == 1;
		} else {
			// Any other type, such as a nested map, is cast to Boolean and throws
			// ClassCastException.
			return ((Boolean) obj).booleanValue();
		}
	}
	
	/**
	 * 获得属性节点的布尔数值
	 * @param name      需要获取的属性名称
	 * @param defValue  默认值
	 * @return 布尔数值(如果指定的属性不存在,则返回默认值)
	 */
	public boolean getBoolean(String name, boolean defValue) {
		boolean val = defValue;
		// Unlike the one-argument form, a null name throws here.
		Object obj = get(name.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				String txt = obj.toString();
				val = ("1".equals(txt) || "true".equalsIgnoreCase(txt));

			} else if (obj instanceof Number) {
				val = ((Number) obj).intValue() == 1;
			} else {
				val = ((Boolean) obj).booleanValue();
			}
		}
		return val;
	}

	/**
	 * 获取属性节点的数值
	 * @param name 属性节点名字
	 * @return 数值,默认为0.
	 */
	public int getInt(String name) {
		return getInt(name, 0);
	}

	/**
	 * 获取属性节点的数值
	 * @param name 属性节点名字
	 * @param default_value 默认数值
	 * @return 数值
	 */
	public int getInt(String name, int default_value) {
		int val = default_value;
		Object obj = get(name.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				String txt = obj.toString();
				if (txt.length() > 0) {
					// Non-numeric text such as "12px" throws NumberFormatException; empty text
					// keeps the default.
					val = Integer.parseInt(txt);
				}
			} else {
				// Non-string values are cast to Number and truncated, so 2.7 gives 2.
				val =  ((Number) obj).intValue();
			}
		}
		return val;
	}

	/**
	 * 获取属性节点的字符串
	 * @param name 属性节点名字
	 * @return 字符串,默认为null.
	 */
	public String getString(String name) {
		Object obj = get(name.toLowerCase());
		return (obj == null) ? null : obj.toString();
	}

	/**
	 * 获取属性节点的dip数值并转换为像素
	 * @param context 场景
	 * @param name 属性节点名字
	 * @param default_value 默认数值
	 * @return 数值(px),属性不存在或为空时返回默认数值
	 */
	public int getDipToPx(Context context, String name, int default_value) {
		int val = default_value;
		Object obj = get(name.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				String txt = obj.toString();
				if (txt.length() > 0) {
					val = Integer.parseInt(txt);
					// Only positive values are scaled; zero and negative values are returned
					// unchanged.
					if (val > 0) {
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						// Adding 0.5 before truncating rounds the result: 7 at a scaledDensity of
						// 1.5 gives 10.5 + 0.5 = 11.
						val = (int)((val * dm.scaledDensity) + 0.5);
					}
				}
			} else {
				val =  ((Number) obj).intValue();
				if (val > 0) {
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					val = (int)((val * dm.scaledDensity) + 0.5);
				}
			}
		}
		return val;
	}
	
	/**
	 * 获取属性节点的颜色数值
	 * @param name 属性节点名字
	 * @param default_value 默认数值
	 * @return 数值,属性不存在或为空时返回默认数值
	 */
	public int getColor(String name, int default_value) {
		Object obj = get(name);
		if (obj == null) {
			return default_value;
		} else if (obj instanceof String) {
			String txt = obj.toString();
			if (txt.length() > 0) {
				return XUIUtil.getInstance().stringToColor(txt);
			}
			return default_value;
		} else {
			// Non-string values are converted through toString before being parsed as a color.
			return XUIUtil.getInstance().stringToColor(obj.toString());
		}
	}
}
