/*
 * Wraps a content drawable and paints a divider strip over its bottom edge. setDivider reads the
 * divider from a skin, and onBoundsChange gives the content the full bounds and the divider a
 * bottom strip inset by dividerPadding. setDivider must run before bounds are set, since only a
 * bounds change places the divider.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class XDrawableWithDivider extends Drawable {
	Drawable content = null;
	Drawable divider = null;
	int dividerHeight = 0;
	int dividerPadding = 0;
	
	
	public XDrawableWithDivider(Drawable content){
		this.content = content;
		
	}
	
	/**
	 * A color attribute wins over an image and yields a 1dp strip, an image a 2dp strip; if
	 * neither yields a drawable, the earlier divider and height stay.
	 */
	public void setDivider(XUiSkin skin){
		XUiSkin lineSkin = skin.getContainer("separatorLineBackground");
		Drawable tmp=null;
		int size=0;
		if(lineSkin != null){
			if(lineSkin.hasAttribute("color")){
				tmp = new ColorDrawable(lineSkin.getColor("color"));
				size = XUIUtil.getInstance().dipToPx(1);
			} else if(lineSkin.hasAttribute("image")){
				Bitmap bmp = XBitmapPool.getInstance().getBitmap(lineSkin.getString("image"));
				if(bmp != null){
					tmp = new BitmapDrawable(XUIUtil.getInstance().getRes(), bmp);
					size = XUIUtil.getInstance().dipToPx(2);
				}
			}
			int offsetX = skin.getInt("separatorLineLeftRightPad", 0);
			if(tmp != null && offsetX > 0){
				dividerPadding = XUIUtil.getInstance().dipToPx(offsetX);
			}
		}
		if(tmp!=null) {
			dividerHeight = size;
			divider = tmp;
		}
	}

	public int getDividerHeight() {
		return dividerHeight;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(content!=null) content.draw(canvas);
		if(divider != null){
			canvas.save();
			// Clipping to the divider's own bounds keeps its drawing inside the bottom strip.
			canvas.clipRect(divider.getBounds());
			divider.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if(content != null){
			content.setBounds(bounds);
		}
		if(divider != null){
			Rect dividerBounds = new Rect(bounds);
			// For example, bottom 100 with a 2px height gives top 98.
			dividerBounds.top = dividerBounds.bottom - dividerHeight;
			if(dividerPadding > 0) {
				dividerBounds.left += dividerPadding;
				dividerBounds.right -= dividerPadding;
			}
			divider.setBounds(dividerBounds);
		}
	}
	
	@Override
	public int getOpacity() {
		// These go to the content only, not the divider, and need content to be non-null.
		return content.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		content.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		content.setColorFilter(cf);
	}

	
	
}
