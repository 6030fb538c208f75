package com.lorrazo.xlib.ui.widget;

import com.lorrazo.xlib.ui.IXDataItem;

public interface PhotoSlide$SlideListener {
	public void onSlide(int index, IXDataItem item);
	public void onClickItem(int index, IXDataItem item);
}
