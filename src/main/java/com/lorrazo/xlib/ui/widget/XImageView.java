/*
 * An ImageView that wraps the normal image draw with XDrawEffect layers, optional rounded-corner
 * clipping, gradient or solid tinting and a click effect. It is also a download listener that
 * shows a bitmap from the pool once a data item arrives. In onDraw the effect background comes
 * first, then an offscreen layer for the tint or the rounded bitmap, the image and the tint; after
 * the layer is restored come the mask, the click effect and the border. When fit-by-height or
 * fit-by-width is on, setting an image resizes the layout params to keep the drawable's aspect
 * ratio. Max width and height are also kept in fields so the getters return what was set.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XClickEffect;
import com.lorrazo.xlib.ui.XDrawEffect;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

public class XImageView extends ImageView implements XDownloadListener {
	int maxWidth = 0;
	int maxHeight = 0;
	int cornerRadius = 0;
	Path clipPath = null;
	XDrawEffect drawEffect = null;
	XClickEffect clickEffect = null;
	boolean fitLayoutByHeight = false;
	boolean fitLayoutByWidth = false;
	/**
	 * -1 leaves visibility unchanged when a download fails; any other value is passed to
	 * setVisibility.
	 */
	int downloadFailedVisibility = -1;
	/**
	 * Null disables tinting; one entry tints with a solid color; more entries overlay a
	 * top-to-bottom gradient.
	 */
	private int[] gradientColors = null;

	public XImageView(Context context) {
		super(context);
		drawEffect = new XDrawEffect();
	}

	public XImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawEffect = new XDrawEffect();

		// Reads the platform maxWidth and maxHeight attributes, defaulting to 0 when absent.
		TypedArray a = context
				.obtainStyledAttributes(attrs, new int[] {
						android.R.attr.maxWidth, android.R.attr.maxHeight });
		setMaxWidth(a.getDimensionPixelSize(0, 0));
		setMaxHeight(a.getDimensionPixelSize(1, 0));

		a.recycle();
	}

	public XImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		drawEffect = new XDrawEffect();

		TypedArray a = context
				.obtainStyledAttributes(attrs, new int[] {
						android.R.attr.maxWidth, android.R.attr.maxHeight });
		setMaxWidth(a.getDimensionPixelSize(0, 0));
		setMaxHeight(a.getDimensionPixelSize(1, 0));

		a.recycle();
	}
	
	/**
	 * 渐变色（自上而下）
	 * @param colors 长度为1时，用该颜色给图片着色。长度大于1时，渐变色叠加到显示图片上
	 * 设置后圆角裁剪不再生效
	 */
	public void setGradientColors(int[] colors){
		gradientColors = colors;
	}

	public void setCornerRadius(int r) {
		cornerRadius = r;
		clipPath = null;
		drawEffect.setCornerRadius(r);
	}

	public XDrawEffect getDrawEffect() {
		return drawEffect;
	}

	public void setClickEffect(XClickEffect effect) {
		clickEffect = effect;
	}

	public void setFitLayoutByHeight(boolean b) {
		fitLayoutByHeight = b;
	}

	public void setFitLayoutByWidth(boolean b) {
		fitLayoutByWidth = b;
	}

	/**
	 * Fit-by-height wins when both flags are set. It needs layout params already attached and a
	 * fixed positive size on the kept axis. Otherwise, or when the drawable's intrinsic size is
	 * unknown, the other axis falls back to WRAP_CONTENT.
	 */
	private void fitLayoutToDrawable(Drawable d) {
		boolean done = false;
		if (fitLayoutByHeight) {
			ViewGroup.LayoutParams params = getLayoutParams();
			int h = params.height;
			if (h > 0) {
				int w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					done = true;
					// Integer math; for example, height 200 with a 300x150 drawable gives width
					// 200*300/150 = 400.
					params.width = params.height * w / h;
				}
			}
			if (!done)
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (fitLayoutByWidth) {
			ViewGroup.LayoutParams params = getLayoutParams();
			int w = params.width;
			if (w > 0) {
				w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					done = true;
					// For example, width 300 with a 100x200 drawable gives height 300*200/100 =
					// 600.
					params.height = params.width * h / w;
				}
			}
			if (!done)
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = null;
		Rect clipRect = null;
		int layer = 0;

		rect = new Rect(0, 0, getWidth(), getHeight());
		drawEffect.draw(canvas, rect);
		boolean drawBound = drawEffect.rectOffset(rect);

		// The offscreen layer lets the later SRC_IN tint cover only pixels the image has drawn.
		if (gradientColors != null) {
			layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
					Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		} else if (cornerRadius > 0) {
			Drawable d = super.getDrawable();
			if (d != null && d instanceof BitmapDrawable) {
				// A black rounded rect is drawn into the layer, then the bitmap's own paint is set
				// to SRC_IN, so the bitmap shows only inside the rounded area.
				layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
						Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.BLACK);

				RectF rectF = new RectF(rect);

				// 圆角矩形四边各内缩半个像素
				rectF.left = (float) (rectF.left + 0.5);
				rectF.right = (float) (rectF.right - 0.5);
				rectF.top = (float) (rectF.top + 0.5);
				rectF.bottom = (float) (rectF.bottom - 0.5);
				canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
				paint = ((BitmapDrawable) d).getPaint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			}
		} else if (drawBound && ScaleType.CENTER_CROP == getScaleType()) {
			clipRect = canvas.getClipBounds();
			canvas.clipRect(rect);
		}

		super.onDraw(canvas);

		if (clipRect != null) {
			canvas.clipRect(clipRect, Region.Op.REPLACE);

		}
		
		if(gradientColors!=null){
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			if(gradientColors.length>1){
				// A temporary gradient bitmap is built on every draw and recycled right after use.
				Bitmap gradient = makeGradient(getWidth(),getHeight());
				canvas.drawBitmap(gradient, 0, 0, paint);
				gradient.recycle();
			}else{
				paint.setColor(gradientColors[0]);
				canvas.drawRect(rect, paint);
			}
		}
		
		// Zero means no layer was saved on this draw.
		if(layer!=0)
			canvas.restoreToCount(layer);
		
		// Drawn after the layer is restored, so the mask, click effect and border are not tinted
		// or clipped.
		drawEffect.drawMask(canvas, rect);
		if (clickEffect != null)
			clickEffect.drawEffect(canvas, rect, this);
		drawEffect.drawBorder(canvas, rect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (fitLayoutByHeight || fitLayoutByWidth)
			fitLayoutToDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (fitLayoutByHeight || fitLayoutByWidth)
			fitLayoutToDrawable(getDrawable());
	}

	@Override
	public void downloadFail(Object iconData, XException e) {
		if (-1 != downloadFailedVisibility) {
			setVisibility(downloadFailedVisibility);
		}
	}

	/**
	 * Only IXDataItem data is shown, looked up in the bitmap pool by its icon.
	 */
	public void downloadFinish(Object data) {
		if (data != null && data instanceof IXDataItem)
			setImageBitmap(XBitmapPool.getInstance().getBitmap(
					((IXDataItem)data).getIcon()));
	}

	@Override
	public boolean isListenerValid() {
		// The listener counts as valid only while the view has a parent.
		return getParent() != null;
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the given size filled with a linear gradient of
	 * gradientColors; the caller owns it and must recycle it.
	 */
	public Bitmap makeGradient(int w, int h) {
		Bitmap bitmap;
		Canvas canvas;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setBounds(0, 0, w, h);
		gradient.draw(canvas);
		return bitmap;
	}

	@Override
	public void setMaxHeight(int h) {
		super.setMaxHeight(h);
		maxHeight = h;
	}

	@Override
	public void setMaxWidth(int w) {
		super.setMaxWidth(w);
		maxWidth = w;
	}

	@Override
	public int getMaxWidth() {
		return maxWidth;
	}

	@Override
	public int getMaxHeight() {
		return maxHeight;
	}

	public void setDownloadFailedVisibility(int v) {
		downloadFailedVisibility = v;
	}

	/**
	 * Switches to MATRIX and needs a drawable already set. Target size comes from the arguments,
	 * then the current size, then the layout params. With a 200x100 drawable in a 300x300 view,
	 * f3=1.5 and f4=3, so the scale is 3 and the image is shifted by -(600-300)/2 = -150 to center
	 * it horizontally. A 100x200 drawable gives f3=3, f4=1.5, so the scale is 3 and the top is
	 * kept while the bottom is cropped.
	 */
	public void setScaleTypeTopCrop(int viewWidth, int viewHeight) {
		setScaleType(ImageView.ScaleType.MATRIX);
		Drawable localDrawable = getDrawable();
		int viewRealWidth = localDrawable.getIntrinsicWidth();
		int viewRealHeight = localDrawable.getIntrinsicHeight();
		if (viewWidth <= 0)
			viewWidth = this.getWidth();
		if (viewHeight <= 0)
			viewHeight = this.getHeight();
		if (viewWidth <= 0)
			viewWidth = this.getLayoutParams().width;
		if (viewHeight <= 0)
			viewHeight = this.getLayoutParams().height;

		// With no usable height, the image is only scaled to match the width.
		if (viewHeight <= 0) {
			if (viewWidth > 0 && viewRealWidth != viewWidth) {
				Matrix matrix = this.getImageMatrix();
				float f5 = viewWidth * 1.0F / viewRealWidth;
				matrix.setScale(f5, f5);
				this.setImageMatrix(matrix);
			}
			return;
		}
		
		float f3 = viewWidth * 1.0F / viewRealWidth;
		float f4 = viewHeight * 1.0F / viewRealHeight;
		if (1.0F != f3 || 1.0F != f4) {
			Matrix matrix = this.getImageMatrix();
			if (f4 > f3) {
				matrix.setScale(f4, f4);
				matrix.postTranslate((f4 * viewRealWidth - viewWidth) * -1.0F / 2.0F,
						0.0F);
			} else {
				matrix.setScale(f3, f3);
			}
			this.setImageMatrix(matrix);
		}
	}
}
