/*
 * Posted as a runnable that refreshes the scroll arrows with no particular scroll view and without
 * the release flag.
 */
package com.lorrazo.xps.activity;

import android.widget.HorizontalScrollView;

final class TopTabDeferredScroll implements Runnable {
	
    final TopTabActivity activity;

	TopTabDeferredScroll(TopTabActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		activity.updateScrollArrows((HorizontalScrollView) null, false);
	}
}
