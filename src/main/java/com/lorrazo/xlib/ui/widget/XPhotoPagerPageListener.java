/*
 * Handles page changes of the pager's inner ViewPager. It maps the raw position to a data index,
 * stores it as currentIndex, notifies the pager listener, moves the page indicator and resets zoom
 * on touch-image children.
 */
package com.lorrazo.xlib.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.xlib.ui.IXDataItem;

class XPhotoPagerPageListener implements ViewPager.OnPageChangeListener {

	final XPhotoPager pager;

	XPhotoPagerPageListener(XPhotoPager pager) {
		this.pager = pager;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// With scrollOver, positions 0 and itemCount + 1 are sent to 1 and itemCount and return
		// without notifying. Other positions shift down by one, so position 3 becomes index 2.
		if (pager.scrollOver) {
			if (position == 0) {
				pager.viewPager.setCurrentItem(1);
				return;
			}
			if (position == pager.itemCount + 1) {
				pager.viewPager.setCurrentItem(pager.itemCount);
				return;
			}
			position -= 1;
		}
		pager.currentIndex = position;
		IXDataItem item = null;
		if (null != pager.dataItems) {
			item = (IXDataItem) pager.dataItems.get(position);
			// A null item in a non-null list ends handling here, after currentIndex is already
			// updated, so the listener, indicator and zoom reset are skipped.
			if (null == item) {
				return;
			}
		}
		if (null != pager.pagerListener) {
			pager.pagerListener.onPageChanged(position, item);
		}
		if (null != pager.pageIndicator) {
			pager.pageIndicator.setCurrent(position);
			pager.pageIndicator.invalidate();
		}
		// reset zoom
		if (pager.useZoom) {
			int childcount = pager.viewPager.getChildCount();
			for (int i = 0; i < childcount; i++) {
				View child = pager.viewPager.getChildAt(i);
				if (child instanceof XTouchImageView) {
					((XTouchImageView) child).resetMatrix();
				}
			}
		}
	}
	
}
