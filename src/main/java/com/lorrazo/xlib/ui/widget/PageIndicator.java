/*
 * Draws a row or column of page dots, highlighting the dot at the current index and, for type 1,
 * writing its 1-based page number over it. Colors come from XML attributes, setColors or
 * setDotBackground, but they become Paint objects only once, on the first draw, so they must be
 * set before the view is first drawn. Each dot's radius is half the padded cross-axis size, and
 * dots sit four radii apart. onMeasure sizes the view from the same radius. setCount and
 * setCurrent only store values, so callers invalidate to redraw.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.XUiSkin;

/**
 * 显示页导航控件
 *
 */
public class PageIndicator extends View {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Style switch read by draw and initPaints: 2 fills the unselected dots instead of outlining
	 * them, 1 prints the page number on the selected dot, and other values draw plain dots.
	 */
	int type = 0;
	private Drawable selectedDotDrawable;
	int textColor = 0xffffffff;
	private Drawable dotDrawable;
	private Paint textPaint;
	
	/**
	 * A value of 0 means no color: initPaints then creates no paint for that state, and only the
	 * matching drawable, if any, is drawn.
	 */
	int strokeColor = 0;
	int circleColor = 0;
	
	private Paint selectedDotPaint;
	private Paint dotPaint;
	int orientation = HORIZONTAL;  
	int gravity = Gravity.CENTER;
	int count = 0;
	int current = 0;
	
	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context,AttributeSet attrSet){
		this(context,attrSet,0);
	}
	public PageIndicator(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		// Attributes are read without a namespace; any exception, such as from parsing a color
		// string, stops reading and leaves the remaining fields at their current values.
		try{
			type  = attrSet.getAttributeIntValue(null, "type", type);
			String color = attrSet.getAttributeValue(null, "strokeColor");
			if(color !=null){
				strokeColor = XUIUtil.getInstance().stringToColor(color);
			}
			
			color = attrSet.getAttributeValue(null, "circleColor");
			if(color != null){
				circleColor = XUIUtil.getInstance().stringToColor(color);
			}
			
			color = attrSet.getAttributeValue(null, "textColor");
			if(color !=null){
				textColor = XUIUtil.getInstance().stringToColor(color);
			}
			
		} catch (Exception e) {
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setColors(int strokeColor, int circleColor, int textColor) {
		this.strokeColor = strokeColor;
		this.circleColor = circleColor;
		this.textColor = textColor;
	}
	
	/**
	 * Each skin picks one style for its dots. Its "color" attribute becomes a circle color and
	 * clears the drawable; otherwise its background drawable is used with color 0. A null skin
	 * clears both, so nothing is drawn for that state.
	 */
	public void setDotBackground(XUiSkin nextSkin, XUiSkin onSkin){
		if(nextSkin == null){
			this.strokeColor = 0;
			this.dotDrawable = null;
		}else if(nextSkin.hasAttribute("color")){
			this.dotDrawable = null;
			this.strokeColor = nextSkin.getColor("color");
		}else{
			this.strokeColor = 0;
			this.dotDrawable = nextSkin.getBackground();
		}
		
		if(onSkin == null){
			circleColor = 0;
			selectedDotDrawable  = null;
		}else if(onSkin.hasAttribute("color")){
			this.selectedDotDrawable = null;
			this.circleColor = onSkin.getColor("color");
		}else{
			this.circleColor = 0;
			selectedDotDrawable = onSkin.getBackground();
		}		
	}

	/**
	 * Runs once, from the first draw, because draw checks textPaint and this method always sets
	 * it. A zero strokeColor or circleColor leaves that paint null, so draw skips the circle.
	 */
	private void initPaints() {
		if(strokeColor != 0){
			if(2 == type){
				dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(strokeColor);
			}else{
				dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				dotPaint.setStyle(Paint.Style.STROKE);
				dotPaint.setColor(strokeColor);
				dotPaint.setStrokeWidth(XUIUtil.getInstance().dipToPx(this.getContext(), 1));
			}
		}
		
		if(circleColor != 0){
			selectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// 画笔
			selectedDotPaint.setStyle(Paint.Style.FILL);
			// 设置画笔模式为填充
			selectedDotPaint.setColor(circleColor);
		}
		
		textPaint = new TextPaint();
		textPaint.setColor(textColor);
	}

	/**
	 * Example: horizontal with height 40 and top and bottom padding 5 gives (40 - 10) / 2 = 15.
	 * Before the first layout the size is 0, so the radius falls back to 2dp.
	 */
	private int computeDotRadius() {
		int radius = 0;
		if (orientation == HORIZONTAL) {
			radius = (getHeight() - getPaddingBottom() - getPaddingTop()) / 2;
		} else {
			radius = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		}
		if (radius < 2)
		{
			radius = XUIUtil.getInstance().dipToPx(this.getContext(), 2);
		}
		return radius;
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (textPaint == null) {
			initPaints();
		}

		int x, y;
		int dotRadius = computeDotRadius();
		// Four radii per step leaves one dot diameter of gap between neighbouring dots.
		int dotSpacing = dotRadius * 4;

		// Only the horizontal part of gravity is checked, and in vertical orientation it positions
		// the dots along the column. Example: width 200, no padding, radius 5 and count 3 give
		// spacing 20, total 60 and x = (200 - 60) / 2 = 70.
		if (Gravity.CENTER_HORIZONTAL == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)) {// center
			int totalWidth = count * dotSpacing;
			if (orientation == HORIZONTAL) {
				int left = getPaddingLeft();
				x = (getWidth() - left - getPaddingRight() - totalWidth) / 2 + left;
				y = getPaddingTop();
			} else {
				x = getPaddingLeft();
				int top = getPaddingTop();
				y = (getHeight() - top - getPaddingBottom() - totalWidth) / 2 + top;
			}

		} else if (Gravity.RIGHT == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)) {// right
			// The start is placed count spacings back from the far padding edge, so the trailing
			// gap of the last step leaves the last dot one diameter short of that edge.
			int totalWidth = count * dotSpacing;
			if (orientation == HORIZONTAL) {
				int left = getPaddingLeft();
				x = (getWidth() - left - getPaddingRight() - totalWidth) + left;
				y = getPaddingTop();
			} else {
				x = getPaddingLeft();
				int top = getPaddingTop();
				y = getHeight() - top - getPaddingBottom() - totalWidth + top;
			}

		} else {// left
			// Any other horizontal gravity starts at the top-left padding corner.
			x = getPaddingLeft();
			y = getPaddingTop();
		}
		// x, y: top-left of the dot; cx, cy: its center
		int cy = y + dotRadius;
		int l2 = dotRadius * 2;
		int cx = x + dotRadius;
		// One rect of the dot's diameter is reused and moved to each dot's top-left before it sets
		// the drawable bounds.
		Rect drawableRect = new Rect(0, 0, l2, l2);

		for (int i = 0; i < count; i++) {
			if (current != i) {

				if (dotPaint != null) {
				    canvas.drawCircle(cx, cy, dotRadius, dotPaint); 
				}
				if (dotDrawable != null) {

					drawableRect.offsetTo(x, y);
					dotDrawable.setBounds(drawableRect);
					dotDrawable.draw(canvas);
				}
			} else {
				if (selectedDotPaint != null) {
					canvas.drawCircle(cx, cy, dotRadius, selectedDotPaint); 
				}
				if (selectedDotDrawable != null) {
					drawableRect.offsetTo(x, y);
					selectedDotDrawable.setBounds(drawableRect);
					selectedDotDrawable.draw(canvas);
				}

				// The number is current + 1, sized two pixels under the diameter and shifted left
				// and down by a quarter diameter to sit near the center.
				if (1 == type) {
					textPaint.setTextSize(l2 - 2);
					
					String string = String.valueOf((current + 1));
					canvas.drawText(string, cx - l2/4, cy + l2/4,
							textPaint);					
									
				}
			}
			// x, y and cx, cy advance together so drawables and circles stay aligned.
			if (orientation == HORIZONTAL) {
				cx += dotSpacing;
				x += dotSpacing;
			} else {
				cy += dotSpacing;
				y += dotSpacing;
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Vertical orientation swaps roles: the height spec is sized like a row length and the
		// width spec like a dot thickness.
		if (this.orientation == HORIZONTAL){
			setMeasuredDimension(measureWidth(widthMeasureSpec),
					measureHeight(heightMeasureSpec));
		}
		else{
			setMeasuredDimension(measureHeight(widthMeasureSpec),
					measureWidth(heightMeasureSpec));
		}
	}

	private int measureWidth(int measureSpec) {
		int result = 0;

		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Calculate the width according the views count
			int dotRadius = computeDotRadius();
			result = getPaddingLeft()
					+ getPaddingRight() + 2*dotRadius * count  ;
			
			// Adds count - 1 gaps of one diameter, plus one pixel. Example: radius 5, count 3 and
			// no padding give 30 + 20 + 1 = 51.
			result = result + dotRadius*2*(count-1) + 1; 
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {

		int result = 0;

		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the height
			int dotRadius = computeDotRadius();
			// One diameter plus padding and one pixel, e.g. 2 * 5 + 1 = 11 with no padding.
			result = 2 * dotRadius + getPaddingTop() + getPaddingBottom() + 1;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Only stores the value; no redraw or re-measure is requested, so callers must invalidate or
	 * requestLayout.
	 */
	public void setCount(int items) {
		count = items;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Not checked against count; an index outside 0..count-1 highlights no dot.
	 */
	public void setCurrent(int item) {
		current = item;
	}

	public int getCurrent() {
		return current;
	}
}
