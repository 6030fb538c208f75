package com.lorrazo.xps.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class is used to add noticeable shadow effect on a block of view.
 */
public class ShadowView extends View {
	private int shadowColor = Color.TRANSPARENT;
	private Paint shadowPaint;

	public ShadowView(Context context) {
		super(context);
	}

	public ShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShadowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This method is used to configure the shadow effect color. Where available,
	 * it also switches this view to a software layer (by calling setLayerType),
	 * so that the shadow layer gets drawn.
	 * @param shadowColor Color of the shadow effect.
	 */
	public final void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int SHADOW_WIDTH = getHeight();
		if (shadowPaint == null) {
			shadowPaint = new Paint();
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setColor(Color.TRANSPARENT); // transparent fill, only the shadow is visible
			shadowPaint.setShadowLayer(SHADOW_WIDTH, 0, 0, shadowColor);
		}

		canvas.save();

		// shadow cast by a rect shifted just above the view
		Rect r = new Rect(0, 0, getWidth(), SHADOW_WIDTH);
		// bound drawing to the view's own area
		canvas.clipRect(r);
		r.top -= SHADOW_WIDTH;
		r.bottom -= SHADOW_WIDTH;
		canvas.drawRect(r, shadowPaint);
		canvas.restore();
	}
}
