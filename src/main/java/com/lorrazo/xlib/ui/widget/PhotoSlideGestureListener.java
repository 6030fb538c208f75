/*
 * Turns gestures on a PhotoSlide's switcher into navigation: a long enough horizontal fling moves
 * to the next or previous photo, and a tap is reported to the slide's listener.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorrazo.xlib.ui.IXDataItem;

class PhotoSlideGestureListener extends GestureDetector.SimpleOnGestureListener {
	final PhotoSlide slide ;
	
	PhotoSlideGestureListener(PhotoSlide slide){
		this.slide = slide;
	}
    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        try {
            // Start x minus end x is positive for a leftward fling. From 400 to 200 gives 200,
            // which is above 120, so the next photo is shown.
            float distance = e1.getX() - e2.getX();
            if ( distance > slide.swipeThreshold ) {
                ret = slide.showAdjacentPhoto(true);
            } else if( distance < -slide.swipeThreshold) {
                ret = slide.showAdjacentPhoto(false);
            }
        } catch ( Exception e ) {
        	
        }
        
        return ret;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

    	boolean ret = false;
    	
    	// Taps are consumed only when a SlideListener is set. The item passed is null when
    	// currentIndex is out of range, for example with an empty list.
    	if(slide.slideListener != null){
    		IXDataItem item = null;
    		if(slide.currentIndex >= 0 && slide.currentIndex < slide.photoCount){    		
    			item = slide.dataArray.get(slide.currentIndex);
    		}
    		
    		slide.slideListener.onClickItem(slide.currentIndex, item);
    		ret = true;
    	}

        return ret;
    }

}
