/*
 * ImageButton with pressed feedback from the default click effect. If that effect's pressed mask
 * is a plain color, the effect is dropped and pressing puts a color filter on the image instead.
 * Otherwise the effect draws over the button in onDraw. State changes set invalidatePending and
 * onDraw clears it.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lorrazo.xlib.ui.XClickEffect;
import com.lorrazo.xlib.ui.XUIUtil;

public class XImageButton extends ImageButton {
	XClickEffect clickEffect = null;
	boolean invalidatePending = true;

	public XImageButton(Context context) {
		super(context);
		initClickEffect();
	}

	public XImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClickEffect();
	}

	public XImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClickEffect();
	}

	private void initClickEffect() {
		XClickEffect ce = XUIUtil.getInstance().getDefaultClickEffect();
		setClickEffect(ce);
	}

	public void setClickEffect(XClickEffect effect) {
		clickEffect = effect;
		if (effect != null) {
			Drawable d = effect.getPressedMask();
			if (d != null && d instanceof ColorDrawable) {
				clickEffect = null;
				// DST_OUT keeps only the image's alpha times one minus 0xa8/255, so a pressed
				// image drops to about a third of its opacity. The filter's color channels play no
				// part.
				pressedFilter = new PorterDuffColorFilter(
						Color.argb(0xa8, 0xff, 0x4b, 0x4b), PorterDuff.Mode.DST_OUT);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		invalidatePending = false;
		super.onDraw(canvas);
		if (clickEffect != null) {
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			clickEffect.drawEffect(canvas, rect, this);
		}
	}

	PorterDuffColorFilter pressedFilter = null;

	protected void drawableStateChanged() {
		// While a redraw is still pending, further state changes leave the filter untouched.
		if (pressedFilter != null && !invalidatePending) {
			Drawable background = super.getDrawable();
			if (background != null) {
				if (background instanceof DrawableContainer) {// 容器类图片（如StateListDrawable）不再使用选中色滤镜
					pressedFilter = null;
				} else {
					// mutate keeps the filter from spreading to other views that share this
					// drawable's resource.
					background.mutate();
					if (isPressed())
						background.setColorFilter(pressedFilter);
					else
						background.clearColorFilter();
					invalidatePending = true;
				}
			}
		}
		if (clickEffect != null) {
			invalidatePending = true;
		}
		super.drawableStateChanged();
	}
}
