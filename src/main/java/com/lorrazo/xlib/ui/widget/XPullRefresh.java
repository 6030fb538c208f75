/*
 * Implements pull-to-refresh as a helper that a host view calls from its own onInterceptTouchEvent
 * and onTouchEvent. A press records the start point, and the first moves classify the gesture into
 * pullMode. Once a vertical pull starts with the content at the top, the pull distance goes to the
 * header and drives its state. Release either resets to the top or, from state 1, switches the
 * header to state 3 and calls the refresh listener. Nothing is handled until both a header and a
 * refresh listener are set.
 */
package com.lorrazo.xlib.ui.widget;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorrazo.xlib.ui.XUIUtil;

/**
 * 表示一个支持下拉刷新的视图。</br>
 * 其包含一个内容区域（ContentView）和一个刷新显示区域（Header）。<br/>
 * 
 */
public class XPullRefresh {

	/**
	 * 表示当数据刷新时发生的回调。
	 * 
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private View contentView;
	private XPullHeader header;
	private OnRefreshListener refreshListener;

	/**
	 * Minimum travel in pixels before a gesture is classified; setContentView replaces it with 8dp
	 * converted to pixels.
	 */
	private int pullThreshold = 8;

	private boolean refreshEnabled = false;

	// 0: unknown, 1: vertical pull, 3: horizontal drag
	private int pullMode = 0;
	private PointF touchDownPoint = new PointF();

	private int savedOverScrollMode = 0;

	public XPullRefresh() {
	}

	public XPullRefresh(View contentView, XPullHeader header) {
		setContentView(contentView);
		setHeader(header);
	}

	/**
	 * 设置当前的内容视图。
	 * 
	 * @param view
	 * 
	 */
	public void setContentView(View view) {
		contentView = view;
		// For a LinearLayout, its first AdapterView child becomes the content, so top detection
		// and scrolling act on the list; the threshold still uses the passed view's context.
		if (view instanceof LinearLayout) {
			LinearLayout v = (LinearLayout) view;
			int ccount = v.getChildCount();
			for (int i = 0; i < ccount; ++i) {
				View child = v.getChildAt(i);
				if (child instanceof AdapterView) {
					contentView = child;
					break;
				}
			}
		}
		pullThreshold = XUIUtil.getInstance().dipToPx(view.getContext(), 8);
		// Saved so finishPull can restore the over-scroll mode that detectPullDirection turns off
		// during a pull.
		savedOverScrollMode = XUIUtil.getInstance().getOverScrollMode(contentView);
	}

	/**
	 * 设置刷新时的显示视图。
	 * 
	 * @param header
	 * 
	 */
	public void setHeader(XPullHeader header) {
		this.header = header;
		// Both setters recompute refreshEnabled, so header and listener may be set in either
		// order.
		refreshEnabled = null != refreshListener && null != header;
	}

	/**
	 * 设置数据刷新事件的回调。
	 * 
	 * @param listener
	 * 
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
		refreshEnabled = null != listener && null != header;
	}

	private void recordDown(MotionEvent ev) {
		if (refreshEnabled) {
			pullMode = 0;
			touchDownPoint.x = ev.getRawX();
			touchDownPoint.y = ev.getRawY();
		}
	}

	private boolean handlePullMove(MotionEvent ev) {
		boolean consumed = false;

		if (refreshEnabled) {
			int headerState = header.getState();
			// In state 3 moves are ignored and never consumed.
			if (3 != headerState) {
				float moveY = ev.getRawY();

				// The move that starts a pull rebases the start Y to the current point, so the
				// distance counts from where the pull was recognised rather than from the press.
				if (0 == pullMode && detectPullDirection(ev.getRawX() - touchDownPoint.x, moveY - touchDownPoint.y)) {
					touchDownPoint.y = moveY;
				}

				if (0 != pullMode && 1 == pullMode) {
					int distance = (int) (moveY - touchDownPoint.y);
					int delta = header.checkPull(distance);

					if (1 == headerState) {
						if (delta < 0) {
							resetToTop();
							consumed = true;
						} else if (0 == delta) {
							header.setState(2);
							consumed = true;
						} else {
							// still pulling, just consume the event
							consumed = true;
						}
					} else if (2 == headerState) {
						if (delta > 0) {
							header.setState(1);
							consumed = true;
						} else if (delta < 0) {
							// reset
							resetToTop();
							consumed = true;
						}
					} else if (4 == headerState) {
						// From state 4 the event is not consumed, so the content can still scroll.
						// A non-negative delta moves the header to state 2 and scrolls the content
						// back to 0.
						if (delta >= 0) {
							header.setState(2);
							contentView.scrollTo(0, 0);
						}
					}

					// The header follows the finger unless this move left it in state 4, as after
					// a reset.
					if (4 != header.getState()) {
						header.pull(distance, true);
					}
				}
			}
		}
		return consumed;
	}

	private void finishPull(MotionEvent ev) {
		int headerState = header.getState();
		// Release from state 2 only resets, and release from state 1 is the only path that calls
		// the refresh listener; state 3 is left as it is.
		if (3 != headerState) {
			if (2 == headerState) {
				// just reset
				resetToTop();
			} else if (1 == headerState) {
				contentView.scrollTo(0, 0);
				header.setState(3);
				notifyRefresh();
			}
		}

		// Gesture tracking is cleared and over-scroll restored on every up or cancel.
		pullMode = 0;
		touchDownPoint.y = 0;
		touchDownPoint.x = 0;
		
		//restore over scroll mode
		XUIUtil.getInstance().setOverScrollMode(contentView, savedOverScrollMode);
	}

	private void notifyRefresh() {
		if (null != refreshListener) {
			refreshListener.onRefresh();
		}
	}

	private void resetToTop() {
		// Selecting position 0 brings a list back to its first item; state 4 then stops
		// handlePullMove from moving the header.
		if (contentView instanceof AdapterView) {
			((AdapterView<?>) contentView).setSelection(0);
		}
		contentView.scrollTo(0, 0);
		header.setState(4);
	}

	// detection motion
	private boolean detectPullDirection(float dx, float dy) {
		boolean handled = false;
		if (refreshEnabled && 0 == pullMode && 3 != header.getState()) {
			// A pull needs downward travel beyond the threshold, more than the sideways travel,
			// and content at the top. For example, with a 16px threshold, dx 5 and dy 20 starts a
			// pull. With dx 20 and dy 10, mode 3 is set instead, which blocks detection until the
			// next press.
			if (dy > pullThreshold && dy > Math.abs(dx) && isAtTop()) {
				pullMode = 1;
				
				// disable over scroll while pulling
				XUIUtil.getInstance().setOverScrollMode(contentView, View.OVER_SCROLL_NEVER);
				
				handled = true;
			} else if (Math.abs(dx) > pullThreshold) {
				pullMode = 3;
			}
		}
		return handled;
	}

	private boolean isAtTop() {
		boolean atTop = false;
		if (contentView instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) contentView;
			if (0 != av.getFirstVisiblePosition()) {
				atTop = false;
			} else {
				View child = av.getChildAt(0);
				if (null != child) {
					int top = child.getTop();
					// The first child counts as at the top when its top is not above zero or not
					// above the list's top padding.
					if (top >= 0 || (top - av.getPaddingTop() >= 0)) {
						atTop = true;
					} else {
						atTop = false;
					}
				} else {
					atTop = false;
				}
			}
		} else {
			// Any other view counts as at the top only when it is not scrolled vertically.
			atTop = (0 == contentView.getScrollY());
		}
		return atTop;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recordDown(ev);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			finishPull(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves return whether the pull consumed them, so the host skips its own scrolling for
			// those events.
			return handlePullMove(ev);
		}
		return false;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean consume = false;
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recordDown(ev); // record for future touch move
			break;

		case MotionEvent.ACTION_MOVE:
			// detect the motion
			if (detectPullDirection(ev.getRawX() - touchDownPoint.x, y - touchDownPoint.y)) {
				touchDownPoint.y = y;
			}
			// Returning true once vertical pull mode is set makes the host intercept, sending the
			// rest of the gesture to onTouchEvent.
			if (1 == pullMode || 2 == pullMode) {
				// vertical motion. consumed.
				consume = true;
			}
			break;
		}

		return consume;
	}

}
