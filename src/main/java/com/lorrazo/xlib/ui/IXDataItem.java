/*
 * Extends the data contract with a display title and an icon string.
 */
package com.lorrazo.xlib.ui;

import com.lorrazo.xlib.data.IXData;

public interface IXDataItem extends IXData {
    
	/**
	 * 获取数据项的显示标题
	 * @return
	 */
	public String getTitle();
	
	/**
	 * 获取数据项图标
	 * @return
	 */
	public String getIcon();
}
