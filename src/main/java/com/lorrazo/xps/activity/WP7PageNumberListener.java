package com.lorrazo.xps.activity;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorrazo.xps.R;

/**
 * Shows the selected ViewPager page as a one-based number in the activity's header.
 */
final class WP7PageNumberListener implements ViewPager.OnPageChangeListener {
  
  final WP7Activity activity;
  
  WP7PageNumberListener(WP7Activity activity) {
    this.activity = activity;
  }

	/** This method will be invoked when a new page becomes selected. */
	@Override
	public final void onPageSelected(int position) {
        // ViewPager positions start at 0, so position 0 is shown as "1".
        TextView v = ((TextView) activity.headerView.findViewById(R.id.pageIndex));
        // If the header has no pageIndex view, page changes leave the header unchanged.
        if (v != null) {
            v.setText(String.valueOf(position + 1));
        }
	}

	/**
	 * This method will be invoked when the current page is scrolled, either as part
	 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
	 */
	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) { }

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
