/*
 * Shows an image together with a mirrored copy below it that fades out, by building one combined
 * bitmap and giving it to the ImageView. Every way an image comes in (the XML constructors,
 * setImageResource, setImageBitmap) goes through drawReflection, which draws the source, a 4-pixel
 * strip and the flipped copy into a bitmap twice the source height, then fades the lower half with
 * a gradient mask. The view recycles the bitmap it shows when that bitmap is replaced and when the
 * view is detached.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrazo.xlib.util.XLog;

public class ReflectionImage extends ImageView {

	private boolean reflectionMode = true;

	public ReflectionImage(Context context) {
		super(context);
	}

	public ReflectionImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reflects the image set through XML attributes; the cast requires that drawable to be a
		// BitmapDrawable.
		drawReflection(((BitmapDrawable) getDrawable()).getBitmap());
	}

	public ReflectionImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		drawReflection(((BitmapDrawable) getDrawable()).getBitmap());
	}

	public void setReflectionMode(boolean mode) {
		reflectionMode = mode;
	}

	public boolean getReflectionMode() {
		return reflectionMode;
	}

	/**
	 * Decodes the resource here so it is reflected before the superclass displays it.
	 */
	public void setImageResource(int resId) {
		Bitmap ori = BitmapFactory.decodeResource(this.getResources(), resId);
		drawReflection(ori);
	}

	public void setImageBitmap(Bitmap bitmap) {
		drawReflection(bitmap);
	}

	private void drawReflection(Bitmap bmImage) {
		try {
			int mImageWidth = bmImage.getWidth(), mImageHeight = bmImage
					.getHeight();

			Matrix mMatrix = new Matrix();
			// Scaling y by -1 flips the copy upside down.
			mMatrix.preScale(1, -1);
			Bitmap mReflectionImage = Bitmap.createBitmap(bmImage, 0,
					0, mImageWidth, mImageHeight, mMatrix, false);

			// For a 100x50 source this makes a 100x100 bitmap: the source fills rows 0–49 and the
			// reflection fills the rows below.
			Bitmap mBitmapWithReflection = Bitmap.createBitmap(mImageWidth,
					mImageHeight + mImageHeight, Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(mBitmapWithReflection);

			mCanvas.drawBitmap(bmImage, 0, 0, null);

			Paint mWhitePaint = new Paint();
			mCanvas.drawRect(0, mImageHeight, mImageWidth,
					mImageHeight + 4, mWhitePaint);

			// The flipped copy starts 4 rows down, so its last 4 rows fall outside the canvas and
			// are cut off.
			mCanvas.drawBitmap(mReflectionImage, 0, mImageHeight + 4, null);

			Paint mShaderPaint = new Paint();
			// Alpha falls from 0x80 at the source's bottom edge to 0 just past the bitmap's end;
			// with DST_IN the strip and reflection keep only that share of their own alpha, fading
			// from about half opacity.
			LinearGradient mShader = new LinearGradient(0, bmImage.getHeight(),
					0, mBitmapWithReflection.getHeight() + 4,
					0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
			mShaderPaint.setShader(mShader);
			// Set the Transfer mode to be porter duff and destination in
			mShaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Draw a rectangle using the paint with our linear gradient
			mCanvas.drawRect(0, mImageHeight, mImageWidth,
					mBitmapWithReflection.getHeight() + 4, mShaderPaint);
			// Frees the bitmap being replaced; the source was already copied into the combined
			// bitmap, so recycling it here is harmless when it is the same bitmap.
			Drawable bitmapDrawable2 = getDrawable();
			if (bitmapDrawable2 != null
					&& bitmapDrawable2 instanceof BitmapDrawable) {
				if (((BitmapDrawable) bitmapDrawable2).getBitmap() != null
						&& !((BitmapDrawable) bitmapDrawable2).getBitmap()
								.isRecycled())
					((BitmapDrawable) bitmapDrawable2).getBitmap().recycle();
			}
			super.setImageBitmap(mBitmapWithReflection);//此时的图标的宽、高就已经已经是mBitmapWithReflection的宽、高了

			if (!mReflectionImage.isRecycled())
				mReflectionImage.recycle();
		} catch (Throwable e) {
			// Any Throwable, including running out of memory, is only logged.
			XLog.getLog().error("DoReflection error:", e);
		}
	}

	/**
	 * Frees the shown bitmap and clears the drawable, so the view is empty until a new image is
	 * set.
	 */
	protected void onDetachedFromWindow() {
		Drawable bitmapDrawable2 = getDrawable();

		if (bitmapDrawable2 != null
				&& bitmapDrawable2 instanceof BitmapDrawable) {
			if (((BitmapDrawable) bitmapDrawable2).getBitmap() != null
					&& !((BitmapDrawable) bitmapDrawable2).getBitmap()
							.isRecycled())
				((BitmapDrawable) bitmapDrawable2).getBitmap().recycle();
			super.setImageDrawable(null);
		}
		super.onDetachedFromWindow();
	}

}
