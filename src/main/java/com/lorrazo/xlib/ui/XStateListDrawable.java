/*
 * Extends StateListDrawable to record every state/drawable pair it is given, so cloneInstance can
 * rebuild an equivalent drawable, and to paint an optional divider strip along the bottom edge.
 * setDivider picks the divider from a skin container, onBoundsChange places it in dividerBounds,
 * and draw paints the current state and then the divider.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class XStateListDrawable extends StateListDrawable {
	/**
	 * The state set and drawable from one addState call, kept in items in call order.
	 */
	protected static class Item {
		final XStateListDrawable owner;
		int[] states;
		Drawable drawable;
		
		public Item(XStateListDrawable owner) {
			this.owner = owner;
		}
	}

	/**
	 * Mirrors the entries handed to the superclass so they can be replayed; a clone receives the
	 * same array and drawable references, not copies.
	 */
	ArrayList<Item> items = new ArrayList<XStateListDrawable.Item>(2);
	Drawable divider = null;
	int dividerHeight = 0;
	int dividerPadding = 0;
	private Rect dividerBounds = null;

	@Override
	public void addState(int[] states, Drawable drawable) {
		super.addState(states, drawable);
		Item item = new Item(this);
		item.states = states;
		item.drawable = drawable;
		items.add(item);
	}
	
	/**
	 * dividerBounds isn't copied; the clone computes its own on its first onBoundsChange.
	 */
	public XStateListDrawable cloneInstance() {
		XStateListDrawable clone = new XStateListDrawable();
		for (Item item : items)
			clone.addState(item.states, item.drawable);
		if (divider != null) {
			clone.divider = divider;
			clone.dividerHeight = dividerHeight;
			clone.dividerPadding = dividerPadding;
		}
		return clone;
	}

	/**
	 * A color attribute wins over an image: color gives a 1dp strip, an image 2dp. The dp padding
	 * applies only when a drawable was found, and if none is found the current divider is kept.
	 */
	public void setDivider(XUiSkin sub) {
		Drawable d = null;
		XUiSkin s = sub.getContainer("separatorLineBackground");
		int height = 0;
		if (s != null) {
			if (s.hasAttribute("color")) {
				d = new ColorDrawable(s.getColor("color"));
				height = XUIUtil.getInstance().dipToPx(1);
			} else if (s.hasAttribute("image")) {
				Bitmap bmp = XBitmapPool.getInstance().getBitmap(
						s.getString("image"));
				if (bmp != null) {
					d = new BitmapDrawable(XUIUtil.getInstance().getRes(), bmp);
					height = XUIUtil.getInstance().dipToPx(2);
				}
			}
			int padding = sub.getInt("separatorLineLeftRightPad", 0);
			if (d != null && padding > 0)
				dividerPadding = XUIUtil.getInstance().dipToPx(padding);
		}
		if (d != null) {
			dividerHeight = height;
			divider = d;
		}
	}

	public int getDividerHeight() {
		return dividerHeight;
	}

	@Override
	public void draw(Canvas canvas) {
		super.onBoundsChange(getBounds());
		super.draw(canvas);
		if (dividerBounds != null
				&& XUiSkin.STATE_PRESSED != getState()) {
			canvas.save();
			// Clipping keeps the divider drawable from painting outside its strip.
			canvas.clipRect(dividerBounds);
			divider.setBounds(dividerBounds);
			divider.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (divider != null) {
			Rect b = new Rect(bounds);
			// The strip hugs the bottom edge; e.g. bounds (0,0,200,48), height 2, padding 10 give
			// (10,46,190,48).
			b.top = b.bottom - dividerHeight;
			if (dividerPadding > 0) {
				b.left += dividerPadding;
				b.right -= dividerPadding;
			}
			dividerBounds = b;
		}
	}
}
