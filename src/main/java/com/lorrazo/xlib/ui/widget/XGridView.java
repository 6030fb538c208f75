/*
 * GridView that can spread a fixed number of rows evenly over its height, or measure itself tall
 * enough to show every row without scrolling.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class XGridView extends GridView {
	boolean autoVerticalSpacing = false;
	int rowCount = 0;
	int itemHeight = 0;
	boolean disableScroll = false;

	public XGridView(Context context) {
		super(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAutoVerticalSpacing(int rowCount, int itemHeight) {
		if (rowCount > 0 && itemHeight > 0) {
			autoVerticalSpacing = true;
			this.rowCount = rowCount;
			this.itemHeight = itemHeight;
		} else
			autoVerticalSpacing = false;
	}

	public void setDisableScroll(boolean disable) {
		disableScroll = disable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Leftover height is split among the gaps between rows. With h 500, padding 20+20 and 4
		// rows of 100, 60 is left, so spacing is 20. Integer division drops any remainder, and a
		// single row gets 0.
		if (autoVerticalSpacing && h != oldh) {
			int margin = h - 
				(getPaddingTop() + getPaddingBottom()) - rowCount * itemHeight;
			if(margin != 0 && rowCount > 1)
				setVerticalSpacing(margin / (rowCount - 1));
			else
				setVerticalSpacing(0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (disableScroll) {
			// A huge AT_MOST size lets GridView lay out every row. Shifting right by two keeps the
			// value within MeasureSpec's size bits.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
