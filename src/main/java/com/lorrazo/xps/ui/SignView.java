/*
 * Captures a freehand signature. Touch strokes build a path that is drawn live, and each finished
 * stroke is painted into an offscreen bitmap that saveBitmap writes out as PNG. The bitmap and its
 * canvas are created on the first onDraw, so saving can only succeed after the view has been drawn
 * once.
 */
package com.lorrazo.xps.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.support.UiHelper;

import java.io.FileOutputStream;

public final class SignView extends View {
	
	final SignatureDialog owner;
	private Paint bitmapPaint;// 位图渲染
	private Bitmap bitmap;// 手画背景
	private Canvas canvas;// 画布，在bitmap上面作画
	private Path path;
	private Paint strokePaint; // 画笔

	private float x, y;
	public SignView(SignatureDialog dialog, Context context) {
		super(context);
		owner = dialog;
		
		// 初始化路径及背景位图渲染设置
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		// 初始化手迹画笔
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);//去边缘
		strokePaint.setDither(true);//防抖动
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(UiHelper.obtain().dipToPx(context, 10));
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap==null){
			// The bitmap is sized to the view at its first draw, and later size changes do not
			// resize it.
			bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(bitmap);
		}
		if(!bitmap.isRecycled()){
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		}
		canvas.drawPath(path, strokePaint);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x_ = event.getX();
		float y_ = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each stroke starts a fresh path, because earlier strokes already live in the bitmap.
			path.reset();
			path.moveTo(x_, y_);
			x = x_;
			y = y_;
			invalidate();
			break;
		//滑动时
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x_ - x);
			float dy = Math.abs(y_ - y);
			// Moves under 4 px on both axes are skipped to damp jitter. For example, moving from
			// (10,10) to (16,12) gives dx 6, so a curve bends through (10,10) and ends at the
			// midpoint (13,11).
			if( dx>= 4 || dy>= 4){
				path.quadTo(x, y, (x_ + x)/2, (y_ + y)/2);
				x = x_;
				y = y_;
			}
			invalidate();
			break;
			
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			// This paints the stroke into the bitmap, so it persists after the path is reset.
			canvas.drawPath(path, strokePaint);
			// 路径清屏
			path.reset();
			invalidate();
			break;
		default:
		}
		return true;
	}
	
	/**
	 * 保存图片
	 */
	public boolean saveBitmap(String fileName)
	{
		boolean result = false;
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			// PNG is lossless, so the quality value 90 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
			result = true;
		} catch (Exception e) {
			XLog.getLog().error("SignDialog.saveBitmap error: ",e);
		}
		return result;
	}
}
