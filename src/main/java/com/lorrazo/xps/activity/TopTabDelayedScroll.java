/*
 * Does the same work as the deferred runnable: it recomputes the scroll arrows with a null view
 * and a false flag.
 */
package com.lorrazo.xps.activity;

import android.widget.HorizontalScrollView;

final class TopTabDelayedScroll implements Runnable {
	
    final TopTabActivity activity;

	TopTabDelayedScroll(TopTabActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		activity.updateScrollArrows((HorizontalScrollView) null, false);
	}
}
