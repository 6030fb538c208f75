/*
 * Feeds each touch to the slide's gesture detector and keeps the slide's focused flag true from a
 * press until a release or an outside touch.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.MotionEvent;
import android.view.View;

class PhotoSlideTouchListener implements View.OnTouchListener {

	final PhotoSlide slide;
	
	PhotoSlideTouchListener(PhotoSlide slide) {
		this.slide = slide;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		slide.gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			slide.focused = true;
		} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_OUTSIDE == action){
			slide.focused = false;
		}
		// Returning true consumes every event, so later events of the same gesture keep arriving
		// here.
		return true;
	}
	
}
