/*
 * Turns gestures on an article's WebView into navigation. A mostly horizontal fling of more than
 * 120 pixels asks the activity for the adjacent article. A confirmed single tap runs the
 * activity's view-click action unless the WebView reports a link under it.
 */
package com.lorrazo.xps.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

final class ArticleGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ArticleActivity activity;
    
    private ArticleGestureListener (ArticleActivity a) {
        this.activity = a;
    }

    // package-visible entry point used by ArticleActivity
    ArticleGestureListener(ArticleActivity a, byte b) {
        this(a);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings whose horizontal travel exceeds their vertical travel count, and the sign of
        // start minus end picks the direction: from x 400 to x 250 gives 150, which is over 120,
        // so showAdjacentArticle(true) runs.
        if (Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX())) { // HScroll
            if (e1.getX() - e2.getX() > 120)
                this.activity.showAdjacentArticle(true);
            else if (e1.getX() - e2.getX() < -120)
                this.activity.showAdjacentArticle(false);
        }
        
        // Returning false leaves the fling unconsumed.
        return false;
    }
    
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        WebView.HitTestResult result = this.activity.webView.getHitTestResult();
        if (result != null) {
            int rettype = result.getType();
            // A tap on any of the four anchor hit types is consumed here without running the view
            // action.
            if (WebView.HitTestResult.ANCHOR_TYPE == rettype || WebView.HitTestResult.IMAGE_ANCHOR_TYPE == rettype
                    || WebView.HitTestResult.SRC_ANCHOR_TYPE == rettype
                    || WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == rettype) 
                return true;
        }
        
        this.activity.onViewClick(this.activity.webView); // to perform view action
         
        return true;
    }
}
