/*
 * Parses a JSON object string into an attribute set and reads typed values back out of it. The
 * parsed JSONObject is passed to the inherited setData, and every accessor reads the inherited
 * mData field or the inherited get and getString methods. Each array accessor lowercases its key
 * before looking it up. Failures are logged and reported as null rather than thrown: this holds
 * for parse errors, missing keys and elements of the wrong type.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 数据属性类.
 * 
 * <pre>
 * test
 * public void test(String json) {
 * 		JsonPropSet props = JsonPropSet.getInstance(json);
 * 		int rec = props.getInt("rec", 0);
 * 		ArrayList&lt;String&gt; keys = props.getStringArray("keys");
 * 		ArrayList&lt;HashMap&lt;String, String&gt;&gt; rows = props.getHashMapArray("rows");
 * }
 * </pre>
 */

public class JsonPropSet extends XAttributeSet {
	private static final long serialVersionUID = 1L;

	/**
     * 构造.
	 * 
	 * @param json
	 *            json数据
	 */
	public JsonPropSet(JSONObject json) {
		setData(json);
	}

	/**
	 * 获取json属性类.
	 * 
	 * @param json
	 *            json数据
	 * @return 不支持json返回null
	 */
	public static JsonPropSet getInstance(String json) {
		JsonPropSet ps = null;
		// Anything shorter than three characters is rejected without parsing, so even "{}" (two
		// characters) yields null, just as malformed JSON does.
		if (json != null && json.length() >= 3) {
			try {
				JSONObject jo = new JSONObject(json);
				ps = new JsonPropSet(jo);

			} catch (JSONException e) {
				XLog.getLog().error("getInstance json error: " + json, e);
			}
		}
		return ps;
	}
	
	/**
	 * json串
	 * 
	 * @return null 空
	 */
	public String toJsonString() {
		if (mData == null) {
			
			// Null means no data was ever set; an empty map gives "" below, not "{}".
			return null;
		} else if (mData.size() <= 0) {
			
			return "";
		} else {
			
			return new JSONObject(mData).toString();
		}
	}

	/**
	 * 获取字串列表.
	 * 
	 * @param key
	 *            Key
	 * @return 字串列表,未找到返回null
	 */
	public ArrayList<String> getStringArray(String key) {
		ArrayList<String> array = null;

		// The key is lowercased before the lookup, so "Keys" and "keys" read the same entry.
		Object obj = get(key.toLowerCase());
		if (obj != null && (obj instanceof JSONArray)) {
			JSONArray jArray = (JSONArray) obj;
			int len = jArray.length();
			// An empty JSON array leaves the result null, the same as a missing key or a non-array
			// value.
			if (len > 0) {
				array = new ArrayList<String>(len);

				try {
					for (int i = 0; i < len; ++i) {
						array.add(jArray.getString(i));
					}
				} catch (JSONException e) {
					XLog.getLog().error("JsonPropSet getStringArray error:", e);
					// One element that cannot be read as a string discards the whole list.
					array = null;
				}
			}
		}

		return array;
	}

	/**
	 * 获取属性列表.
	 * 
	 * @param key
	 *            Key
	 * @return 属性列表,未找到返回null
	 */
	public ArrayList<HashMap<String, String>> getHashMapArray(String key) {
		ArrayList<HashMap<String, String>> ps = null;

		Object obj = get(key.toLowerCase());
		if (obj != null) {
			if ((obj instanceof JSONArray)) {
				try {
					JSONArray jArray = (JSONArray) obj;
					// Unlike getStringArray, an empty array here gives an empty list rather than
					// null.
					ps = new ArrayList<HashMap<String, String>>(jArray.length());
					JsonPropSet jps;
					for (int i = 0; i < jArray.length(); i++) {
						// Each element must be a JSON object; a number or string element throws
						// JSONException, which turns the whole result into null.
						jps = new JsonPropSet(jArray.getJSONObject(i));
						ps.add(jps.getAttributes());
					}

				} catch (JSONException e) {
					XLog.getLog().error("JsonPropSet getHashMapArray error:", e);
					ps = null;
				}
			}
		}

		return ps;
	}

	/**
	 * 将数据属性拷贝到 HashMap.
	 * 
	 * @return null 出错
	 */
	public HashMap<String, String> getAttributes() {
		HashMap<String, String> attrs = null;

		if (mData != null) {
			attrs = new HashMap<String, String>(mData.size());

			for (String key : mData.keySet()) {
				String v = getString(key);
				// Keys whose value getString reports as null are left out, so the map can hold
				// fewer entries than mData.
				if (v != null) {

					attrs.put(key, v);
				}
			}
		}

		return attrs;
	}
}
