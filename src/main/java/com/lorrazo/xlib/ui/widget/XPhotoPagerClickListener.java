/*
 * Reports a page tap to the pager's listener. The page index comes from the tapped view's tag, and
 * the matching data item is passed along, or null when the pager has no data list.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.View;

import com.lorrazo.xlib.ui.IXDataItem;

class XPhotoPagerClickListener implements View.OnClickListener {

	final XPhotoPager pager;

	XPhotoPagerClickListener(XPhotoPager pager) {
		this.pager = pager;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (null != pager.pagerListener) {
			if (null != pager.dataItems) {
				pager.pagerListener.onClickPage(index, (IXDataItem) pager.dataItems.get(index));
			} else {
				pager.pagerListener.onClickPage(index, null);
			}
		}
	}
	
}
