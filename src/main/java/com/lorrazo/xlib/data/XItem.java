package com.lorrazo.xlib.data;

/**
 * 字段类型.
 */

public class XItem {
	/** 字段名称 */
	public String Name;

	/** 字段值 */
	public String Value;
}
