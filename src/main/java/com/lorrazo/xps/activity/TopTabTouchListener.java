/*
 * Updates the scroll arrows while the tab strip is dragged, and again with the flag set to true
 * when the finger lifts.
 */
package com.lorrazo.xps.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

final class TopTabTouchListener implements View.OnTouchListener {
	
    final TopTabActivity activity;

	TopTabTouchListener(TopTabActivity activity) {
		this.activity = activity;
	}

	@Override
    public final boolean onTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_MOVE == event.getAction()) {
	        // The touched view must be a HorizontalScrollView for this cast to succeed.
	        activity.updateScrollArrows((HorizontalScrollView) v, false);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			 activity.updateScrollArrows((HorizontalScrollView) v, true);
		}
		// Returns false so the scroll view still handles the touch itself.
		return false;
	}
}
