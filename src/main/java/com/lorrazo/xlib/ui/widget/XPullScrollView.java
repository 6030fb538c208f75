/*
 * Scroll view that puts a pull header at the top of its LinearLayout child and routes touches
 * through an XPullRefresh helper built around itself. Inflation creates the header and the helper
 * only when the pull_refresh layout resource id is nonzero. The refresh listener, dates and added
 * children are then handed to the helper, the header or that layout.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUIUtil;

import java.util.Date;

/**
 * ScrollView的扩展类，支持下拉刷新。
 * 
 */
public class XPullScrollView extends ScrollView {

	private XPullHeader header;
	private LinearLayout contentLayout;
	private XPullRefresh pullRefresh;
	
	public XPullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XPullScrollView(Context context) {
		super(context);
	}
	
	/**
	 * 返回用于显示刷新过程的头部视图。
	 * @return
	 * 
	 */
	public XPullHeader getHeader() {
		return header;
	}

	@Override
	protected void onFinishInflate() {
		if (Res.layout.pull_refresh != 0) {
			initPullHeader(getContext());
		}
	}

	private void initPullHeader(Context context) {
		// An inflated first child must be a LinearLayout; without one, an empty vertical layout is
		// created to hold the header.
		if (getChildCount() > 0) {
			contentLayout = (LinearLayout)getChildAt(0);
		} else {
			contentLayout = new LinearLayout(context);
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contentLayout.setOrientation(LinearLayout.VERTICAL);			
			addView(contentLayout);
		}
		header = new XPullHeader();
		View headerView = header.create(context);
		contentLayout.addView(headerView, 0);
		// The header starts in state 4, the same state resetToTop leaves it in.
		header.setState(4);

		// Passing this view as the content makes top detection use this scroll view's scrollY.
		pullRefresh = new XPullRefresh(this, header);		
		
		// disable over scroll
		XUIUtil.getInstance().setOverScrollMode(this, View.OVER_SCROLL_NEVER);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (pullRefresh.onTouchEvent(ev)) {
			return true;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (pullRefresh.onInterceptTouchEvent(ev)) {
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	public void setOnRefreshListener(XPullRefresh.OnRefreshListener listener) {
		pullRefresh.setOnRefreshListener(listener);
	}

	public void setLastDate(Date date) {
		header.setLastDate(date);
	}

	public void onRefreshComplete(Date date) {
		// A null date stands for now.
		if (null == date) {
			date = new Date();
		}
		header.onRefreshComplete(date);
	}
	
	public void addChild(View view) {
		contentLayout.addView(view);
	}
	
	public void addChild(View view, int index) {
		contentLayout.addView(view, index);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On every size change, the scroll view's second child, if one exists, is stretched to the
		// new height.
		if (getChildCount() > 1) {
			View v = getChildAt(1);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = h;
			v.setLayoutParams(lp);
		}
	}

}
