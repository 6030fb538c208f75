/*
 * An ImageView that lets the user drag and pinch-zoom its image by keeping its own Matrix, scale
 * and offset. fitImage sets the starting scale and centers the image when the view size changes or
 * resetMatrix is called. onTouchEvent sends one-finger moves to translateBy and two-finger moves
 * to zoomAt, which ends in translateBy, so one clamping rule covers both. currentScale and
 * translation mirror imageMatrix and must change together with it.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUIUtil;

/**
 * 图像视图的扩展类，允许对图像进行缩放和平移处理。
 * 
 */
public class XTouchImageView extends ImageView {

	private PointF lastPoint;
	private float lastDistance;
	/**
	 * Drawable's minimum width and height, refreshed by fitImage.
	 */
	private PointF imageSize;
	/**
	 * View-pixel offset of the image's top-left corner.
	 */
	private PointF translation;
	/**
	 * Lowest scale zoomAt allows: 1, or less when the image is larger than the view.
	 */
	private float minScale;
	private float currentScale;
	private Matrix imageMatrix = null;

	private int touchMode = 0;//0: nothing 1: drag 2: zoom
	private boolean dragged = false;
	private PointF downPoint = new PointF();
	/**
	 * Replaced in initialize by 8dp converted to pixels.
	 */
	private int touchSlop = 8;
	
	public XTouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public XTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public XTouchImageView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * 设置Matrix为默认矩阵
	 * 
	 */
	public void resetMatrix() {
		fitImage();
	}

	private void initialize() {
		touchSlop = XUIUtil.getInstance().dipToPx(getContext(), 8);
		imageMatrix = new Matrix();
		lastPoint = new PointF();
		// MATRIX scale type makes the view draw with the matrix passed to setImageMatrix.
		super.setScaleType(ScaleType.MATRIX);
		currentScale = 1.0f;
		translation = new PointF(0, 0);
		imageSize = new PointF(0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = super.onTouchEvent(event);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			imageMatrix.set(getImageMatrix());
			lastPoint.set(event.getX(), event.getY());
			downPoint.set(event.getX(), event.getY());
			touchMode = 1;
			dragged = false;
		}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			touchMode = 0;			
		}
			break;

		case MotionEvent.ACTION_MOVE: {
			if (1 == touchMode) {
				float dx = event.getX() - lastPoint.x;
				float dy = event.getY() - lastPoint.y;
				// translateBy returns true only when the clamped offset actually moved, so at an
				// edge the parent may still take the gesture.
				if (translateBy(dx, dy) && !dragged) {
					//tells parent not to intercept the touch event
					ViewGroup parent = (ViewGroup) getParent();
					parent.requestDisallowInterceptTouchEvent(true);
				}
								
				// Once the finger leaves the slop square around the down point, the press is
				// cleared so no click fires.
				if (isPressed() && (Math.abs(event.getX() - downPoint.x) > touchSlop || Math.abs(event.getY() - downPoint.y) > touchSlop)) {
					setPressed(false);	//cancel click action while dragged
				}
				lastPoint.set(event.getX(), event.getY());
			} else if (2 == touchMode) {
				float newDistance = spacing(event);
				// Pinches closer than 10 pixels are ignored; otherwise the ratio of distances is
				// the step, e.g. 200 to 220 gives 1.1.
				if (newDistance > 10) {
					float scale = newDistance / lastDistance;
					lastDistance = newDistance;
					// lastPoint holds image coordinates set at pointer down, so that image point
					// is zoomed toward the view center.
					zoomAt(scale, lastPoint.x, lastPoint.y);
				}
				if (isPressed()) {
					setPressed(false);
				}
			}
		}
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			lastDistance = spacing(event);
			if (lastDistance > 10) {
				midPoint(lastPoint, event);
				// Maps the midpoint from view to unscaled image coordinates: offset 50, scale 2
				// and midpoint 250 give 100; negative results are clamped to 0.
				float lx = (lastPoint.x - translation.x) / currentScale;
				float ly = (lastPoint.y - translation.y) / currentScale;
				lastPoint.x = lx < 0 ? 0 : lx;
				lastPoint.y = ly < 0 ? 0 : ly;
				touchMode = 2;
			}
		}
			break;
		}

		super.setImageMatrix(imageMatrix);

		return processed;
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		if (null != drawable) {
			imageSize.x = drawable.getMinimumWidth();
			imageSize.y = drawable.getMinimumHeight();
			
			minScale = 1.0f;
			// minScale becomes the largest scale no above 1 at which both sides fit.
			if (imageSize.x > getWidth()) minScale = 1.0f * getWidth() / imageSize.x;
			if (imageSize.y > getHeight()) {
				float scaleY = 1.0f * getHeight() / imageSize.y;
				if (minScale > scaleY) minScale = scaleY;
			}
			
			// An image that already fits is enlarged to fit: 400x300 in 800x800 gives min(2, 2.67)
			// = 2, drawn 800x600 at offset (0, 100).
			if (minScale >= 1.0f) {
				//make default scale to fit canvas
				currentScale = 1.0f * getWidth() / imageSize.x;
				float scaleY = 1.0f * getHeight() / imageSize.y;
				if (currentScale > scaleY) currentScale = scaleY;
			} else {
				currentScale = minScale;
			}			
			
			int wdiff = getWidth() - (int) (imageSize.x * currentScale);
			int hdiff = getHeight() - (int) (imageSize.y * currentScale);
			
			translation.x = (int)(wdiff / 2);
			translation.y = (int)(hdiff / 2);

			imageMatrix.setScale(currentScale, currentScale);
			imageMatrix.postTranslate(translation.x, translation.y);
			super.setImageMatrix(imageMatrix);
		}
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Only updates imageMatrix; callers push it to the view. A side larger than the view is
	 * clamped so no gap shows (width 1000 in 800 keeps x in [-200, 0]); a smaller side is centered
	 * whatever dx is.
	 */
	private boolean translateBy(float dx, float dy) {
		float nx = translation.x + dx;
		float ny = translation.y + dy;

		Drawable drawable = getDrawable();
		float w = drawable.getMinimumWidth() * currentScale;
		float h = drawable.getMinimumHeight() * currentScale;

		float bw = w - getWidth();
		if (bw > 0) {
			if (nx > 0) {
				nx = 0;
			} else if (nx < -bw) {
				nx = -bw;
			}
		} else {
			nx = (getWidth() - w) / 2;
		}

		float bh = h - getHeight();
		if (bh > 0) {
			if (ny > 0) {
				ny = 0;
			} else if (ny < -bh) {
				ny = -bh;
			}
		} else {
			ny = (getHeight() - h) / 2;
		}

		boolean changed = nx != translation.x || ny != translation.y;
		translation.x = nx;
		translation.y = ny;

		imageMatrix.setScale(currentScale, currentScale);
		imageMatrix.postTranslate(nx, ny);
		return changed;
	}

	private void zoomAt(float scale, float x, float y) {
		// Scale is clamped below at minScale and has no upper bound.
		if (currentScale * scale < minScale) scale = minScale / currentScale;
		currentScale *= scale;
		// Offset that puts image point (x, y) at the view center: width 800, x 100, scale 2 gives
		// 200, then clamped by translateBy.
		float dx = (getWidth() / 2) - x * currentScale;
		float dy = (getHeight() / 2) - y * currentScale;
		translateBy(dx - translation.x, dy - translation.y);
	}
}
