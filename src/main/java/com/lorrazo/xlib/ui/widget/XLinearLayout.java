/*
 * LinearLayout that paints a soft shadow band under a chosen child. barTop is 0 when the band is
 * off and -1 when it is set but not yet resolved. A positive barTop is the band's top, taken from
 * the child's height at the first draw.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.xlib.ui.XUIUtil;

public class XLinearLayout extends LinearLayout {

	private View barView = null;
	private int barTop = 0;
	private int shadowColor = 0;
	private int shadowSize = 0;
	private Paint shadowPaint;

	public XLinearLayout(Context context) {
		super(context);
	}

	public XLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 在某个组建的上面（下面）放一条色带。
	 * 
	 * @param id
	 *            组建的id
	 * @param color
	 *            色带颜色
	 */
	public void setBarShadowColor(int id, int color) {
		// findViewById searches this layout's children, so the child must already be inflated.
		barView = findViewById(id);
		shadowColor = color;
		if (barView == null || color == 0) {
			barTop = 0;
		} else {
			barTop = -1;
			shadowSize = XUIUtil.getInstance().dipToPx(4);
		}
	}

	public void setBarShadowColor(int id, int color, int size) {
		barView = findViewById(id);
		shadowColor = color;
		if (barView == null || color == 0) {
			barTop = 0;
		} else {
			barTop = -1;
			shadowSize = size;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (barTop != 0) {
			if (-1 == barTop)
				barTop = barView.getHeight();
			if (barTop > 0 && barView.getVisibility() == View.VISIBLE) {
				if (shadowPaint == null) {
					shadowPaint = new Paint();
					shadowPaint.setStyle(Paint.Style.FILL);
					shadowPaint.setColor(shadowColor);
					shadowPaint.setShadowLayer(shadowSize, 0, 0,shadowColor);
				}

				canvas.save();
				// The solid rectangle is moved up out of the clip, so only its blurred shadow
				// shows. With barTop 48 and size 8, the clip covers rows 48–56 and the drawn
				// rectangle covers rows 40–48.
				Rect rc = new Rect(-2, barTop, getWidth() + 2, barTop + shadowSize);
				canvas.clipRect(rc);
				rc.top -= shadowSize;
				rc.bottom -= shadowSize;
				canvas.drawRect(rc, shadowPaint);
				canvas.restore();
			}
		}
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		// With a background set, the minimum is 1, so neither the background's size nor minHeight
		// decides it.
		if (this.getBackground() != null)
			return 1;
		else
			return super.getSuggestedMinimumHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		if (this.getBackground() != null)
			return 1;
		else
			return super.getSuggestedMinimumWidth();
	}
}
