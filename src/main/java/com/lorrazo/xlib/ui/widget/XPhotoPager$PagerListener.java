package com.lorrazo.xlib.ui.widget;

import com.lorrazo.xlib.ui.IXDataItem;

/**
 * 页面滑动/点击回调接口
 *
 */ 
public interface XPhotoPager$PagerListener {
	/**
	 * 滑动页面时回调
	 * @param index 页索引号
	 * @param di 用户自定义数据对象
	 */
	public void onPageChanged(int index, IXDataItem di);
	
	/**
	 * 页面单击
	 * @param index 页索引号
	 * @param di 用户自定义数据对象
	 */
	public void onClickPage(int index, IXDataItem di);
}
