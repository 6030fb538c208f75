/*
 * Paints a box decoration made of a drop shadow, a fill colour or drawable, a stroked border and
 * an optional mask, and works out how far views or rects must be inset to make room for it.
 * Setters store shadow, border and corner settings. Most of them call clearCache so that the
 * cached Path and Paint objects are rebuilt. draw first shrinks the target rect by the shadow
 * insets from computeShadowInsets, then paints shadow, background and border inside what is left.
 * The padding and rectOffset helpers reuse the same inset maths, so content lines up with the
 * painted area.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;

public class XDrawEffect {

	
	/**
	 * When true, the side the shadow is offset towards gets only the offset as inset, without the
	 * extra blur margin (see computeShadowInsets).
	 */
	boolean shadowOneDirection = false;
	int backgroundColor = android.graphics.Color.TRANSPARENT;
	Drawable backgroundDrawable = null;
	ShadowParams shadow = null;
	/**
	 * Eight values, as Path.addRoundRect expects: x and y radius pairs for the top-left,
	 * top-right, bottom-right and bottom-left corners. Null means square corners.
	 */
	float[] cornerRadii = null;
	float[] cornerCache = null;
	/**
	 * True when all four corners share one radius. draw uses this to turn a square box with a
	 * large enough radius into a circle.
	 */
	boolean uniformCorners = false;
	int borderColor = android.graphics.Color.TRANSPARENT;
	float borderSize = 0;
	boolean borderOverlay = false;
	ShadowParams borderShadow = null;
	
	/**
	 * Cached paint objects. A Path is rebuilt only when the rect it was made for differs from the
	 * rect being drawn, or after clearCache.
	 */
	Paint shadowPaint = null;
	Path shadowPath = null;
	RectF shadowShrink = null;
	/**
	 * Allocated only by clearCache. cornerRadii becomes non-null only in setCornerRadius, which
	 * calls clearCache, so these rects exist whenever a rounded path is cached.
	 */
	RectF shadowPathRect = null;
	
	
	Paint backgroundPaint = null;
	Path backgroundPath = null;
	RectF backgroundPathRect = null;
	
	Path borderPath = null;
	RectF borderPathRect = null;
	Paint borderPaint = null;
	
	Drawable mask = null;
	
	
	
		
	/**
	 * Holds shadow settings already converted from dip to pixels. Both the box shadow and the
	 * border shadow use it.
	 */
	public static class ShadowParams {
		final XDrawEffect effect;
		int shadowColor;
		float shadowRadius;
		float shadowDx;
		float shadowDy;
		
		public ShadowParams(XDrawEffect effect) {
			super();
			this.effect = effect;
			this.shadowColor = android.graphics.Color.TRANSPARENT;
			this.shadowRadius = 0;
			this.shadowDx = 0;
			this.shadowDy = 0;
		}
		
	}
	
	public void setBackgroundColor(int color){
		this.backgroundColor = color;
	}
	
	public void setBackgroundDrawable(Drawable drawable) {
		this.backgroundDrawable = drawable;
	}
	
	/**
	 * A zero colour or zero radius removes the shadow. Otherwise radius and offsets are converted
	 * from dip to pixels.
	 */
	public void setShadow(int color, int radius, int dx, int dy){
		if(color!=0 && 0!=radius){
				ShadowParams params =  new ShadowParams(this);
				params.shadowColor = color;
				params.shadowRadius = XUIUtil.getInstance().dipToPx(radius);
				params.shadowDx = XUIUtil.getInstance().dipToPx(dx);
				params.shadowDy = XUIUtil.getInstance().dipToPx(dy);
				shadow = params;
		}else {
				shadow = null;
		}
		this.clearCache();
		
	}
	
	public void setShadow(int color, float radius, float dx, float dy){
		if(color!=0 && 0!=radius){
				ShadowParams params =  new ShadowParams(this);
				params.shadowColor = color;
				params.shadowRadius = XUIUtil.getInstance().dipToPx(radius);
				params.shadowDx = XUIUtil.getInstance().dipToPx(dx);
				params.shadowDy = XUIUtil.getInstance().dipToPx(dy);
				shadow = params;
		}else {
				shadow = null;
		}
		this.clearCache();
		
	}
	
	/**
	 * Replaces only the alpha of the current shadow colour and keeps its RGB. It does nothing when
	 * no shadow is set. It does not clear the cached paths, since draw re-applies the shadow layer
	 * on every call.
	 */
	public void setShadowAlpha(int alpha){
		if(0 != alpha) {
			if(0 == alpha){
				shadow = null;
			} else {
				if(null != shadow) {
					int red = Color.red(shadow.shadowColor);
					int green = Color.green(shadow.shadowColor);
					int blue = Color.blue(shadow.shadowColor);
					
					shadow.shadowColor = Color.argb(alpha, red, green, blue);
				}
				
			}
		}
	}
	
	public void setShadowOneDirection(boolean isOneDirection){
		this.shadowOneDirection = isOneDirection;
	}

	/**
	 * Same as the four-argument form, but one dip value is used for both the x and y offsets.
	 */
	public void setShadow(int color, int radius, int dxy){
		if(color!=0 && 0!=radius ){
				ShadowParams params =  new ShadowParams(this);
				params.shadowColor = color;
				params.shadowRadius = XUIUtil.getInstance().dipToPx(radius * 1.0f);
				params.shadowDx = XUIUtil.getInstance().dipToPx(dxy);
				params.shadowDy = XUIUtil.getInstance().dipToPx(dxy);
				shadow = params;
		}else {
				shadow = null;
		}
		this.clearCache();
		
	}
	
	/**
	 * The extra amounts are taken off each side of the painted box, and also off the matching
	 * shadow-offset inset in computeShadowInsets.
	 */
	public void setShadowShrink(RectF shrink){
		shadowShrink = shrink;
	}
	
	/**
	 * A transparent (zero) colour forces the size to zero, so drawBorder draws nothing and the
	 * border adds no inset.
	 */
	public void setBorder(int color, float padding){
		if(color == 0) padding = 0;
		this.borderColor = color;
		this.borderSize = padding;
		this.clearCache();
		
	}
	
	public float getBorderSize(){
		return borderSize;
	}
	public void setBorderOverlay(boolean overlay){
		this.borderOverlay = overlay;
	}
	public void setBorderShadow(int color, float radius, float dx, float dy){
		if(color!=0 && 0!=radius){
				ShadowParams params =  new ShadowParams(this);
				params.shadowColor = color;
				params.shadowRadius = XUIUtil.getInstance().dipToPx(radius * 1.0f);
				params.shadowDx = XUIUtil.getInstance().dipToPx(dx);
				params.shadowDy = XUIUtil.getInstance().dipToPx(dy);
				borderShadow = params;
		}else {
				borderShadow = null;
		}
		this.clearCache();
		
	}
	
	/**
	 * In Path.addRoundRect order, topLeft rounds indices 0-1 and 6-7 (top-left and bottom-left
	 * corners) and bottomLeft rounds indices 2-5 (top-right and bottom-right). With neither flag
	 * set, or a radius of zero or less, the corners are square.
	 */
	public void setCornerRadius(int radius, boolean topLeft, boolean bottomLeft){
		if(radius > 0 && ( topLeft || bottomLeft)){
			this.cornerRadii = new float[8];
			cornerRadii[0] = !topLeft ? 0 : radius;
			cornerRadii[1] = !topLeft ? 0 : radius;
			cornerRadii[2] = !bottomLeft ? 0 : radius;
			cornerRadii[3] = !bottomLeft ? 0 : radius;
			cornerRadii[4] = !bottomLeft ? 0 : radius;
			cornerRadii[5] = !bottomLeft ? 0 : radius;
			cornerRadii[6] = !topLeft ? 0 : radius;
			cornerRadii[7] = !topLeft ? 0 : radius;
			this.uniformCorners = topLeft && bottomLeft;
		}else {
			cornerRadii = null;
		}
		this.clearCache();
		
	}
	public float[] getCornerRadius(){
		return cornerRadii;
	}
	
	
	
	public void setCornerRadius(int radius){
		if(radius > 0){
			this.uniformCorners = true;
			this.cornerRadii = new float[8];
			for(int i=0; i< cornerRadii.length; i++)
				cornerRadii[i] = radius;
		}else {
			cornerRadii = null;
		}
		this.clearCache();
		
	}
	
	
	public void setMask(Drawable mask){
		this.mask = mask;
	}

	/**
	 * Drops the cached paths and paints so that the next draw rebuilds them with the new settings.
	 * It also allocates fresh key rects, whose empty values can never match a real drawing rect.
	 */
	private void clearCache(){
		borderPaint = null;
		borderPath = null;
		
		backgroundPaint = null;
		backgroundPath = null;
		
		shadowPaint = null;
		shadowPath = null;
		shadowPathRect = new RectF();
		
		backgroundPathRect = new RectF();
		borderPathRect = new RectF();
		
		this.cornerCache = null;
	}
	
	/**
	 * Returns how far each edge of the box must move inward so that the shadow fits. The side the
	 * shadow falls towards gets the offset plus a blur margin of radius minus 1dp. The opposite
	 * side gets the radius minus the offset, if that is positive. Example at 2px per dip: radius
	 * 10, dx 4, dy 0 gives margin 8, left 6, right 12, and top and bottom 8 each.
	 */
	private RectF computeShadowInsets(ShadowParams params){
		if(params == null) return null;
		
		RectF shadowInsets = new RectF(0,0,0,0);
		float radius = params.shadowRadius;
		float boarderDx = params.shadowRadius - XUIUtil.getInstance().dipToPx(1.0f);
		if(params.shadowDx > 0){
			float h = radius - params.shadowDx;
			if(h > 0) shadowInsets.left = h;
			
			h = params.shadowDx;
			
			if(shadowShrink != null && shadowShrink.right > 0){
				h= h - shadowShrink.right;
			}
			if(shadowOneDirection) {
				shadowInsets.right = h;
			} else {
				shadowInsets.right = h+ boarderDx;
			}
			
		} else if(params.shadowDx < 0){
			float h = radius + params.shadowDx;
			if(h > 0) shadowInsets.right = h;
			
			h = - params.shadowDx;
			
			if(shadowShrink != null && shadowShrink.left > 0){
				h = h - shadowShrink.left;
			}
			
			if(shadowOneDirection) {
				shadowInsets.left = h;
			} else {
				shadowInsets.left = h+ boarderDx;
				
			}
		}else if( 0 == params.shadowDy) {
			// There is no offset on either axis, so the blur spreads evenly by the full radius.
			shadowInsets.left = radius;
			shadowInsets.right = radius;
		} else {
			shadowInsets.left = boarderDx;
			shadowInsets.right = boarderDx;
		}
		
		if(params.shadowDy > 0){
			
			float h = radius - params.shadowDy;
			if(h > 0) shadowInsets.top = h;
			
			h = params.shadowDy;
			
			if(shadowShrink != null && shadowShrink.bottom > 0){
				h = h -shadowShrink.bottom;
			}
			
			if(shadowOneDirection) {
				shadowInsets.bottom = h;
			} else {
				shadowInsets.bottom = h + boarderDx;
				
			}
			
			
		}else if(params.shadowDy < 0){
			float h = radius + params.shadowDy;
			if(h > 0) shadowInsets.bottom = h;
			
			h = -params.shadowDy;
			
			if(shadowShrink != null && shadowShrink.top > 0){
				h=h - shadowShrink.top ;
			}
			
			if(shadowOneDirection) {
				shadowInsets.top = h;
			} else {
				shadowInsets.top = h + boarderDx;
				
			}
			
		}else if( 0 == params.shadowDx){
			shadowInsets.top = radius;
			shadowInsets.bottom = radius;
		} else {
			shadowInsets.top = boarderDx;
			shadowInsets.bottom = boarderDx;
		}
		
		return shadowInsets;
		
	}
	
	/**
	 * Rounds each positive inset to the nearest pixel and turns negative or zero insets into 0.
	 * For example, 6.4 becomes 6, 6.5 becomes 7 and -3 becomes 0.
	 */
	private Rect computeShadowRect(ShadowParams params){
		RectF insets = this.computeShadowInsets(params);
		if(insets == null) return null;
		
		int left = insets.left > 0 ? (int)(insets.left + 0.5) : 0;
		int right = insets.right > 0 ?  (int)(insets.right + 0.5) : 0;
		int top = insets.top > 0 ? (int)(insets.top + 0.5) : 0;
		int bottom = insets.bottom > 0 ?  (int)(insets.bottom + 0.5) : 0;
		
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Re-applied on every draw, so changes made straight to the ShadowParams (setShadowAlpha,
	 * adjustViewBoundsForShadow) show up without rebuilding any path.
	 */
	private void applyShadow(Paint p, ShadowParams params){
		if(params == null){
			p.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		} else {
			p.setShadowLayer(params.shadowRadius, params.shadowDx, params.shadowDy, params.shadowColor);
		}
		
	}
	
	/**
	 * Border insets are the border shadow insets plus the stroke width on every side. Returns null
	 * when there is no border.
	 */
	private RectF computeBorderInsets(){
		if(0 == borderSize) return null;
		
		RectF insets = computeShadowInsets(this.borderShadow);
		if(insets == null) insets = new RectF(0, 0, 0, 0);
		
		insets.left += borderSize;
		insets.right += borderSize;
		insets.top += borderSize;
		insets.bottom += borderSize;
		return insets;
	}

	/**
	 * Returns true when something took up space. If borderOverlay is false, the result is whatever
	 * drawBorder returns, so the shadow flag is not passed on.
	 */
	public boolean draw(Canvas canvas, Rect rect) {
		boolean isDroped = false;
		
		RectF rf = new RectF(rect);
		RectF tmp = this.computeShadowInsets(this.shadow);
		if(tmp != null){
			rf.left += tmp.left;
			rf.top += tmp.top;
			
			rf.right -= tmp.right;
			rf.bottom -= tmp.bottom;
			isDroped = true;
		}
		
		// The shadow paint's colour is transparent, so only its shadow layer appears around the
		// shape.
		if(shadow != null) {
			if(shadowShrink != null){
				rf.left += shadowShrink.left;
				rf.right -= shadowShrink.right;
				rf.top += shadowShrink.top;
				rf.bottom -= shadowShrink.bottom;
			}
			
			if(this.shadowPaint == null){
				shadowPaint = new Paint();
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setAntiAlias(true);
				
			}
			shadowPaint.setColor(0);
			this.applyShadow(shadowPaint, this.shadow);
			// Rounded shapes cache their path and reuse it while the target rect is unchanged.
			if(this.cornerRadii != null){
				if( shadowPath == null || !shadowPathRect.equals(rf)){
					shadowPath = null;
				}
				
				if( shadowPath == null){
					shadowPath = new Path();
					shadowPath.addRoundRect(rf, cornerRadii, Path.Direction.CW);
					shadowPathRect.set(rf);
				}
				canvas.drawPath(shadowPath, shadowPaint);
			} else {
				canvas.drawRect(rf, shadowPaint);
			}
		}
		
		if(backgroundColor != Color.TRANSPARENT){
			if(this.backgroundPaint == null){
				this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.backgroundPaint.setStyle(Paint.Style.FILL);
			}
			this.backgroundPaint.setColor(backgroundColor);
			if(this.cornerRadii != null){
				if( backgroundPath == null || !backgroundPathRect.equals(rf)){
					backgroundPath = null;
				}
				
				if( backgroundPath == null){
					// A square box whose radius is at least half its side is drawn as a circle.
					// For example, a 40x40 box with radius 20 becomes a circle of radius 20.
					if(this.uniformCorners){
						float dx = rf.right - rf.left;
						float dy = rf.bottom - rf.top;
						if( dx == dy && dx/2 <= cornerRadii[0]){
							//the same corner && corner == radius
							backgroundPath = new Path();
							float r = dx/2;
							backgroundPath.addCircle(rf.left + r, rf.top + r, r, Path.Direction.CW);
						}
					}
					
					if(backgroundPath == null){
						backgroundPath = new Path();
						RectF tmpRF = new RectF(rf);
						// With a border, the fill is pulled in by 1px on each side so that its
						// anti-aliased edge stays under the stroke.
						if(0 < borderSize){
							
							tmpRF.left+=1;
							tmpRF.top+=1;
							tmpRF.bottom-=1;
							tmpRF.right-=1;
						}
						backgroundPath.addRoundRect(tmpRF, cornerRadii, Path.Direction.CW);
					}
					
					backgroundPathRect.set(rf);
				}
				canvas.drawPath(backgroundPath, backgroundPaint);
			} else {
				canvas.drawRect(rf, backgroundPaint);
			}
		}
		
		if(backgroundDrawable!=null){
			// This branch shares backgroundPath and backgroundPathRect with the colour fill above,
			// so a path built there is reused here when the rect matches.
			if(this.cornerRadii != null){
				if(this.backgroundPaint == null){
					this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					this.backgroundPaint.setStyle(Paint.Style.FILL);
				}
				// Only the alpha of this fill matters: it marks where the SRC_IN drawable pixels
				// may appear.
				this.backgroundPaint.setColor(Color.BLACK);
				
				if( backgroundPath == null || !backgroundPathRect.equals(rf)){
					backgroundPath = null;
				}
				
				if( backgroundPath == null){
					backgroundPath = new Path();
					RectF tmpRF = new RectF(rf);
					tmpRF.left+=1;
					tmpRF.top+=1;
					tmpRF.right-=1;
					tmpRF.bottom-=1;
					backgroundPath.addRoundRect(rf, cornerRadii, Path.Direction.CW);
					backgroundPathRect.set(rf);
				}
				Paint bgPaint = null;
				if(backgroundDrawable instanceof BitmapDrawable){
					bgPaint = ((BitmapDrawable)backgroundDrawable).getPaint();
				} else if(backgroundDrawable instanceof ShapeDrawable){
					bgPaint = ((ShapeDrawable)backgroundDrawable).getPaint();
				} else if(backgroundDrawable instanceof NinePatchDrawable){
					bgPaint = ((NinePatchDrawable)backgroundDrawable).getPaint();
				}
				
				if(bgPaint != null){
					// draw the rounded shape first, then keep only the drawable pixels inside it
					int layerId = canvas.saveLayer(rf, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawPath(backgroundPath, backgroundPaint);
					bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));					
					backgroundDrawable.setBounds((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom);
					backgroundDrawable.draw(canvas);
					canvas.restoreToCount(layerId);
				} else {
					// Drawables whose paint is not reachable are clipped to the rounded path
					// instead of being composited.
					canvas.save();
					canvas.clipPath(backgroundPath);
					backgroundDrawable.setBounds((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom);
					backgroundDrawable.draw(canvas);
					canvas.restore();
				}

			} else {
				backgroundDrawable.setBounds((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom);
				backgroundDrawable.draw(canvas);
			}
		}
		// With borderOverlay set, the border is not drawn here and is expected to come from a
		// separate drawBorder call.
		if(!borderOverlay){
			return this.drawBorder(canvas, rf);
		}
		return isDroped;
	}
	
	/**
	 * Draws the mask drawable over the full rect, clipped to the box shape. The shape is pulled in
	 * by the whole-pixel part of borderSize minus 1 (borderSize 3.5 gives 2px) so that the border
	 * edge stays visible.
	 */
	public boolean drawMask(Canvas canvas, Rect rect){
		boolean isDroped = false;
		if(mask == null) return isDroped;
		
		canvas.save();
		RectF rectf = new RectF(rect);
		if(this.borderSize > 1){
			int add =(int) (borderSize - 1);
			rectf.left += add;
			rectf.top += add;
			rectf.right -= add;
			rectf.bottom -= add;
		}
		if(this.cornerRadii != null){
			Path path = new Path();
			path.addRoundRect(rectf, cornerRadii, Path.Direction.CW);
			canvas.clipPath(path);
			
		}else {
			canvas.clipRect(rectf);
		}
		mask.setBounds(rect);
		mask.draw(canvas);
		canvas.restore();
		isDroped = true;
		return isDroped; 
	}
	
	public boolean drawBorder(Canvas canvas, Rect rect){
		RectF rf = new RectF(rect);
		return drawBorder(canvas, rf);
	}
	/**
	 * Strokes are centred on the path, so the path is inset by half the width to keep the stroke
	 * inside the rect. A width of 4 gives an inset of 2. Thinner strokes only pull the right and
	 * bottom edges in by 1px.
	 */
	public boolean drawBorder(Canvas canvas, RectF rect){
		boolean isDroped = false;
		if(this.borderSize<=0) return isDroped;
		isDroped = true;
		if(this.cornerRadii != null){
			if( borderPath == null || !borderPathRect.equals(rect)){
				borderPath = null;
			}
			
			if( borderPath == null){
				borderPath = new Path();
				borderPathRect.set(rect);
				RectF borderRect = new RectF(rect);
				float dd = this.borderSize/2;
				if(dd >= 1){
					borderRect.left += dd;
					borderRect.top += dd;
					borderRect.right -= dd;
					borderRect.bottom -= dd;
				}else {
					borderRect.right -= 1;
					borderRect.bottom -= 1;
				}
				// Leaves room for the border's own shadow inside the rect. Only the rounded branch
				// does this.
				RectF borderShadowInsets = computeShadowInsets(this.borderShadow);
				if(borderShadowInsets != null){
					borderRect.left += borderShadowInsets.left;
					borderRect.top += borderShadowInsets.top;
					borderRect.right -= borderShadowInsets.right;
					borderRect.bottom -= borderShadowInsets.bottom;
				}
				float[] arrCornerRadius = this.cornerRadii;
				borderPath.addRoundRect(borderRect, arrCornerRadius, Path.Direction.CW);
			}
			// Colour and width are set only when the paint is created. setBorder calls clearCache,
			// which forces a new paint with the new values.
			if( borderPaint == null){
				borderPaint  = new Paint();
				borderPaint.setAntiAlias(true);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(borderColor);
				borderPaint.setStrokeWidth(borderSize);
			}
			this.applyShadow(borderPaint, this.borderShadow);
			canvas.drawPath(borderPath, borderPaint);
		}else{
			RectF holeRect = new RectF(rect);
			
			float dd = this.borderSize/2;
			if(dd > 1){
				holeRect.left += dd;
				holeRect.top += dd;
				holeRect.right -= dd;
				holeRect.bottom -= dd;
			}else{
				holeRect.right -= 1;
				holeRect.bottom -= 1;
			}
			if(borderPaint == null){
				borderPaint  = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(borderColor);
				borderPaint.setStrokeWidth(borderSize);
			}
			this.applyShadow(borderPaint, this.borderShadow);
			canvas.drawRect(holeRect, borderPaint);
		}
		return isDroped;
	}
	
	/**
	 * Pads the view by the rounded shadow insets and, unless the border overlays the content, by
	 * the border insets too. The float values are truncated when they are added to the int fields.
	 */
	public void viewOffsetPadding(View view){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) offset = new Rect(0,0,0,0);
		if(!borderOverlay){
			RectF inset = this.computeBorderInsets();
			if(inset != null){
				offset.left += inset.left;
				offset.top += inset.top;
				offset.right += inset.right;
				offset.bottom += inset.bottom;
			}
		}
		
		view.setPadding(offset.left, offset.top, offset.right, offset.bottom);
	}
	
	/**
	 * Grows a fixed layout size by the shadow insets and pads the view by the same amounts, so the
	 * content keeps its size while the shadow gets space. MATCH_PARENT and WRAP_CONTENT (negative
	 * values) are left alone.
	 */
	public void viewIntersectForShadow(View view){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) return;
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp.width > 0) lp.width += offset.left + offset.right;
		if(lp.height > 0) lp.height += offset.top + offset.bottom;
		
		view.setPadding(offset.left, offset.top, offset.right, offset.bottom);
	}
	
	/**
	 * As viewIntersectForShadow, but an axis that would exceed its maximum is capped. The overflow
	 * is taken out of the shadow offset itself, and the padding is recomputed from the changed
	 * shadow. Example: width 100 plus insets 6 and 12 gives 118. With a maximum of 110 the
	 * overflow is 8, so dx 4 becomes -4.
	 */
	public void adjustViewBoundsForShadow(View view, int maxWidth, int maxHeight){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) return;
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		boolean isAdjust = false;
		if(lp.width > 0){
			lp.width += offset.left + offset.right;
			if(maxWidth > 0 && lp.width > maxWidth){
				int adjust = lp.width - maxWidth;
				if(shadow.shadowDx > 0) shadow.shadowDx -= adjust;
				else shadow.shadowDx += adjust;
				lp.width = maxWidth;
				isAdjust = true;
			}
		}
		if(lp.height > 0){
			lp.height += offset.top + offset.bottom;
			if(maxHeight > 0 && lp.height > maxHeight){
				int adjust = lp.height - maxHeight;
				if(shadow.shadowDy > 0) shadow.shadowDy -= adjust;
				else shadow.shadowDy += adjust;
				lp.height = maxHeight;
				isAdjust = true;
			}
		}
		if(isAdjust) offset = this.computeShadowRect(shadow);
		if(offset != null)
			view.setPadding(offset.left, offset.top, offset.right, offset.bottom);
	}
	
	/**
	 * Moves the rect's edges inward by the shadow insets plus the plain border width. Unlike
	 * viewOffsetPadding, it leaves out border shadow insets. Returns false and leaves the rect
	 * untouched when every offset is zero.
	 */
	public boolean rectOffset(Rect rect){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) offset = new Rect(0,0,0,0);
		if(this.borderSize<=0||this.borderOverlay){
		}else{
			// Adding the float width to int fields truncates it, so a 1.5px border adds 1.
			offset.left += borderSize;
			offset.top += borderSize;
			offset.right += borderSize;
			offset.bottom += borderSize;
		}
		
		boolean isDroped = false;
		if(offset.left != 0 || offset.right != 0 || offset.top != 0 || offset.bottom != 0) {
			rect.left += offset.left;
			rect.right -= offset.right;
			
			rect.top += offset.top;
			rect.bottom -= offset.bottom;
			isDroped = true;
		}
		return isDroped;
	}
	
	/**
	 * Same inset as the Rect version. The float rect keeps the fractional border width.
	 */
	public boolean rectOffset(RectF rect){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) offset = new Rect(0,0,0,0);
		if(this.borderSize<=0||this.borderOverlay){
		}else{
			offset.left += borderSize;
			offset.top += borderSize;
			offset.right += borderSize;
			offset.bottom += borderSize;
		}
		
		boolean isDroped = false;
		if(offset.left != 0 || offset.right != 0 || offset.top != 0 || offset.bottom != 0) {
			rect.left += offset.left;
			rect.right -= offset.right;
			
			rect.top += offset.top;
			rect.bottom -= offset.bottom;
			isDroped = true;
		}
		return isDroped;
	}
	/**
	 * Returns the combined shadow and border insets, or null when they are all zero, so callers
	 * must check for null.
	 */
	public Rect getOffset(){
		Rect offset = this.computeShadowRect(shadow);
		if(offset == null) offset = new Rect(0,0,0,0);
		if(this.borderSize<=0||this.borderOverlay){
		}else{
			offset.left += borderSize;
			offset.top += borderSize;
			offset.right += borderSize;
			offset.bottom += borderSize;
		}
		if(offset.left == 0 && offset.right == 0 && offset.top == 0 && offset.bottom == 0){
			return null;
		}
		return offset;
	}
}
