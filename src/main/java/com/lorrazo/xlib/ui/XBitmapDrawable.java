/*
 * A BitmapDrawable that first lets an XDrawEffect paint into its bounds and then draws the bitmap
 * on top. When the effect has corner radii, the bitmap is clipped to a rounded path inside an
 * offscreen layer. The rounded path is built on first use and cached, and setCornerRadius resets
 * it. The minimum width and height are reported as 0 unless setMinSize(true) is called, so the
 * drawable does not impose the bitmap's natural size as a minimum.
 */
package com.lorrazo.xlib.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * 支持背景色、圆角等绘制特效的Bitmap图像
 */
public class XBitmapDrawable extends BitmapDrawable {

	Path clipPath=null;
	
	Paint paint;
	
	XDrawEffect drawEffect=null;
	
	boolean minSize=false;
	
	public void setMinSize(boolean min){
		minSize=min;
	}
	
	/**
	 * 获取绘制特效
	 * @return
	 */
	public XDrawEffect getDrawEffect(){
		return drawEffect;
	}
	
	/**
	 * 设置背景色
	 * @param bgColor
	 */
	public void setBgColor(int bgColor){
		// drawEffect is created in both constructors, so this delegation has a target from
		// construction on.
		drawEffect.setBackgroundColor(bgColor);
	}
	
	/**
	 * 设置圆角
	 * @param cornerRadius
	 */
	public void setCornerRadius(int cornerRadius, boolean borderEnable, boolean bevel){
		drawEffect.setCornerRadius(cornerRadius, borderEnable, bevel);
		// The cached path encodes the old radii, so it is cleared here so that the next draw
		// rebuilds it.
		clipPath=null;
	}
	
	/**
	 * 构造函数
	 * @param res
	 * @param b
	 */
	public XBitmapDrawable(Resources res, Bitmap b) {
		super(res, b);
		
		drawEffect=new XDrawEffect();
	}

	/**
	 * 构造函数
	 * @param res
	 */
	public XBitmapDrawable(Resources res) {
		super(res);
		
		drawEffect=new XDrawEffect();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = new Rect(this.getBounds());
		
		drawEffect.draw(canvas, bounds);
		
		if(super.getBitmap()!=null){
		      
			Rect rect=new Rect(bounds);
			
			// rectOffset adjusts rect for the effect; a true result sends the plain drawing path
			// through the adjusted rect instead of the full bounds.
			boolean flag=drawEffect.rectOffset(rect);
			
			float[]cornerRadius=drawEffect.getCornerRadius();
	        if(cornerRadius != null) {
		        RectF dst=new RectF(rect);
		        
		        if(paint==null){
		        	paint=new Paint(Paint.ANTI_ALIAS_FLAG);  
		            paint.setStyle(Paint.Style.FILL);
		        }
	            paint.setColor(Color.BLACK);

	            // Built once from the current dst and reused on later draws until setCornerRadius
	            // clears it.
	            if(clipPath==null){
		            clipPath=new Path();
		            clipPath.addRoundRect(dst,cornerRadius,Path.Direction.CW);
	            }
	            
	            // In the offscreen layer, the black path marks the rounded shape. SRC_IN then
	            // keeps bitmap pixels only where the path was painted, and restoreToCount
	            // composites the result back onto the canvas.
	            int saveCount=canvas.saveLayer(dst, null, Canvas.MATRIX_SAVE_FLAG
	                    | Canvas.CLIP_SAVE_FLAG
	                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
	                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
	                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);	
	            
	            canvas.drawPath(clipPath,paint);
	            this.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	            super.draw(canvas);
	            canvas.restoreToCount(saveCount);
	        }
	        else if(flag){
	        	// BitmapDrawable draws into its own bounds, so they are swapped for the adjusted
	        	// rect and restored afterwards so that layout still sees the original rectangle.
	        	this.setBounds(rect);
	        	super.draw(canvas);
	        	this.setBounds(bounds);
	        } else {
	        	super.draw(canvas);
	        }
        }
	}

	@Override
	public int getMinimumHeight() {
		int size=0;
		if(minSize){
			size=super.getMinimumHeight();
		}
		return size;
	}

	@Override
	public int getMinimumWidth() {
		int size=0;
		if(minSize){
			size=super.getMinimumWidth();
		}
		return size;
	}
}
