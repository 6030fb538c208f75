/*
 * Sends every touch on the attached view to the article activity's gesture detector.
 */
package com.lorrazo.xps.activity;

import android.view.MotionEvent;
import android.view.View;

final class ArticleTouchListener implements View.OnTouchListener {
    final ArticleActivity activity;

    private ArticleTouchListener(ArticleActivity activity) {
        this.activity = activity;
    }

    ArticleTouchListener(ArticleActivity activity, byte unused) {
        this(activity);
    }

    /**
     * Returns the detector's answer, so a touch the detector handled counts as consumed and is not
     * passed to the view's own handling.
     */
    public final boolean onTouch(View view, MotionEvent event) {
        return activity.gestureDetector.onTouchEvent(event);
    }

}
