/*
 * View pager that, once given its enclosing scroll container, asks that container to stop
 * intercepting touches as soon as the pager itself intercepts a move. This keeps horizontal swipes
 * from being taken over by the outer scroll.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * ViewPager的扩展类。处理ScrollView或ListView内部嵌套时的滚动问题。
 * 
 */
public class XViewPager extends ViewPager {

	private ViewGroup scrollContainer = null;

	public XViewPager(Context context) {
		super(context);
	}

	public XViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 当该分页视图嵌套在ScrollView或ListView中时，需要调用此方法设置其外层容器对象。
	 * @param view
	 * 
	 */
	public void setInScrollContainer(ViewGroup view) {
		scrollContainer = view;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = super.onInterceptTouchEvent(ev);
		if (null != scrollContainer) {
			// Masking drops the pointer index bits, so moves during multi-touch also match.
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (handled) {
				if (MotionEvent.ACTION_MOVE == action) {
					// tells parent not to intercept the touch event
					scrollContainer.requestDisallowInterceptTouchEvent(true);
				}
			}
		}

		return handled;
	}

}
