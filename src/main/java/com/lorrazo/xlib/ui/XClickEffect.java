/*
 * Draws an optional mask over a view while it is pressed; set the mask, then call drawEffect from
 * drawing code.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 封装视图被按下时的图像绘制特效
 */
public class XClickEffect{

	/**
	 * Null means nothing is drawn, even when pressed.
	 */
	Drawable pressedMask=null;
	
	/**
	 * 设置按下时的覆盖遮罩
	 * @param pressedMask
	 */
	public void setPressedMask(Drawable pressedMask){
		this.pressedMask=pressedMask;
	}
	
	/**
	 * 获取按下时的覆盖遮罩
	 * @return
	 */
	public Drawable getPressedMask(){
		return pressedMask;
	}
	
	/**
	 * 绘制对象特效
	 * @param canvas
	 * @return 是否绘制了遮罩
	 */
	public boolean drawEffect(Canvas canvas, Rect bounds, View view){
		Drawable d = null;
		if(view.isPressed()){
		    d = pressedMask;
		}
		
		boolean flag=true;
		if(d==null){
			flag=false;
		}else{
			// Bounds are reset on each draw so the mask matches the given area.
			d.setBounds(bounds);
			d.draw(canvas);
		}
		// False when the view is not pressed or no mask is set.
		return flag;
	}
}
