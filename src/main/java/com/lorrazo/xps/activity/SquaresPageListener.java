package com.lorrazo.xps.activity;

import android.support.v4.view.ViewPager;

final class SquaresPageListener implements ViewPager.OnPageChangeListener {
	
    final SquaresActivity activity;

	  SquaresPageListener(SquaresActivity activity) {
	    this.activity = activity;
    }

	/** This method will be invoked when a new page becomes selected. */
	@Override
    public final void onPageSelected(int position) {
        if (activity.pageIndicator != null) {
            activity.pageIndicator.setCurrent(position);
            activity.pageIndicator.invalidate();
        }
    }

	/**
	 * This method will be invoked when the current page is scrolled, either as part
	 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
	 */
	@Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	/**
	 * Callback invoked when the scroll state changes. This callback will be invoked with the following values:
	 * <ul>
	 * <li>SCROLL_STATE_IDLE to SCROLL_STATE_DRAGGING</li>
	 * <li>SCROLL_STATE_DRAGGING to SCROLL_STATE_SETTLING</li>
	 * <li>SCROLL_STATE_DRAGGING to SCROLL_STATE_IDLE</li>
	 * <li>SCROLL_STATE_SETTLING to SCROLL_STATE_IDLE</li>
	 * <li>SCROLL_STATE_SETTLING to SCROLL_STATE_SETTLING</li>
	 * </ul>
	 */
	@Override
    public final void onPageScrollStateChanged(int arg0) { }
}
