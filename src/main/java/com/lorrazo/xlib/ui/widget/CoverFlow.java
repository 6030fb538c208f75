/*
 * Draws a horizontally scrolling image strip in which the selected item sits flat in the middle
 * and the other items are pushed back in depth and, in show modes 0 and 2, turned about the
 * vertical axis. For every child the Gallery asks getChildStaticTransformation for a matrix, and
 * applyTransform builds it with a shared Camera from the child's distance to centerX, which
 * onSizeChanged caches. setShowMode reads the nested ImageAdapter's imageWidth to set negative
 * spacing so that items overlap. It also records that width in itemWidth, which the zoom, alpha
 * and mode-1 width rules depend on, so it should run after setAdapter.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUIUtil;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import java.util.ArrayList;
import java.util.List;

public class CoverFlow extends Gallery {
	/**
	 * Full item width in pixels, copied from the adapter by setShowMode; it stays 0 until then.
	 */
	int itemWidth = 0;
	
	private int showMode = 0;
	
	private int rotationAngle;

	private boolean alphaMode;

	private Camera camera;

	private int centerX;
	
	/**
	 * Set when a side child is narrowed to half width in mode 1, and cleared when the centre child
	 * is widened back.
	 */
	boolean widthShrunk = false;

	OnItemSelectedListener onItemSelectedListener = null;
	OnItemSelectedListener internalSelectedListener = new CoverFlowItemSelectedListener(this);
	
	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CoverFlow(Context context) {
		super(context);
		init();
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		camera = new Camera();

		rotationAngle = 48;
		alphaMode = false;

		// Without this the Gallery would not call getChildStaticTransformation, and no camera
		// effect would be drawn.
		this.setStaticTransformationsEnabled(true);
		
		// An alpha of 0 for unselected children is the signal getChildStaticTransformation uses to
		// tell the selected child apart from the rest.
		this.setUnselectedAlpha(0.0f);
	}

	/**
	 * 0 为默认界面，1 为除中间图片外其余图片以一半宽度显示，2 为固定重叠间距
	 * 
	 * @param mode 显示模式
	 */
	public void setShowMode(int mode) {
		showMode = mode;
		
		// The adapter must be a CoverFlow.ImageAdapter, or this cast throws. With no adapter, or a
		// zero width, only the mode is stored.
		CoverFlow.ImageAdapter adapter = (CoverFlow.ImageAdapter)getAdapter();
		if (adapter != null && adapter.imageWidth > 0) {
			int marginWidth = adapter.imageWidth * -1;
			itemWidth = adapter.imageWidth;
			
			if(0 == mode){
				// Mode 0 overlaps neighbours by half a width plus a 2dp gap. For a 320px image the
				// spacing is -160px plus 2dp.
				super.setSpacing(marginWidth / 2 + XUIUtil.getInstance().dipToPx(2));
			}else if(1 == mode){
				// Side items are drawn at half width, so the adapter's width is halved while
				// itemWidth keeps the full value.
				adapter.imageWidth = adapter.imageWidth/2;
				super.setSpacing(marginWidth / 4 + XUIUtil.getInstance().dipToPx(2));
			}else if(2 == mode){
				super.setSpacing(XUIUtil.getInstance().dipToPx(2 * 10) * -1);
			}
		}
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
		// The base Gallery only ever notifies internalSelectedListener, which is built with this
		// view. The caller's listener is kept in onItemSelectedListener.
		super.setOnItemSelectedListener(internalSelectedListener);
	}

	/**
	 * Set the angle of the items.
	 * 
	 * @param rotationAngle
	 *            The rotationAngle.
	 */
	public void setRotationAngle(int rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	/**
	 * Get the angle of the items.
	 * 
	 * @return The angle.
	 */
	public int getRotationAngle() {
		return rotationAngle;
	}
	
	/**
	 * Set the alpha animation on the items that are not selected.
	 * 
	 * @param alphaMode
	 *            True to set the alpha, False otherwise.
	 */
	public void setAlphaMode(boolean alphaMode) {
		this.alphaMode = alphaMode;
	}

	/**
	 * Get the alpha animation on the items that are not selected.
	 * 
	 * @return the alpha mode value.
	 */
	public boolean getAlphaMode() {
		return alphaMode;
	}

	private int computeCenterX() {
		int paddingLeft = getPaddingLeft();
		// Middle of the area inside the padding. Width 480 with padding 20 left and 40 right gives
		// (480-60)/2+20 = 230.
		return (getWidth() - paddingLeft - getPaddingRight()) / 2 + paddingLeft;
	}

	/**
	 * Get the center of the View.
	 * 
	 * @param child
	 *            The View.
	 * @return The center of the View.
	 */
	private static int getViewCenter(View child) {
		return child.getLeft() + child.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {	
		Transformation baseTransformation = new Transformation();
		super.getChildStaticTransformation(child, baseTransformation);
	
		// Because init set unselected alpha to 0, the base transformation has a non-zero alpha
		// only for the selected child.
		final boolean isCenter = (0.0f != baseTransformation.getAlpha());
		
		// clear() resets alpha to 1, so side children are still drawn visible even though the base
		// class asked for alpha 0.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
				
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		// Caps the child's height at the gallery's height, so a tall item never draws past the
		// strip.
		if(lp.height > this.getHeight()) {
			lp.height = this.getHeight();
			child.setLayoutParams(lp);
		}
		
		if (!isCenter) {
			// Offset is positive when the child lies left of the centre and negative when it lies
			// right. The selected child gets offset 0, so it is neither zoomed nor rotated.
			applyTransform((ImageView) child, t, centerX - getViewCenter(child));			
		}else{
			applyTransform((ImageView) child, t, 0);		
		}
		
		if(1 == showMode)
		{
			if(!isCenter){
				// In mode 1 side children shrink to half width. The change to lp only shows at the
				// next layout pass; the centre child also requests one when it grows back.
				if(lp.width >= itemWidth){
					widthShrunk = true;
					lp.width = itemWidth/2;
				}
			}
			else{
				if( itemWidth != lp.width)
				{
					lp.width = itemWidth;
					widthShrunk = false;
					this.requestLayout();
				}
			}
		}
		
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centerX = computeCenterX();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Transform the Image Bitmap by the Angle passed
	 * 
	 * @param imageView
	 *            ImageView the ImageView whose bitmap we want to rotate
	 * @param t
	 *            transformation
	 * @param offset
	 *            the distance of the view's center from the gallery's center
	 */
	private void applyTransform(ImageView imageView, Transformation t, int offset) {
		camera.save();

		Matrix imageMatrix = t.getMatrix();
		int imageHeight = imageView.getLayoutParams().height;
		int imageWidth = imageView.getLayoutParams().width;
		float zoomAmount = 0;
		if (offset != 0) {			
			if(1 == showMode){
				// Depth grows with distance from the centre. With itemWidth 160 and offset 160:
				// (160-80)*4/160*30+80 = 140.
				zoomAmount = (Math.abs(offset) - itemWidth/2)*4.0f/itemWidth * 30.0f + 80.0f;
			}else if(2 == showMode){
				zoomAmount = 120.0f;
			}else{
				zoomAmount = 100.0f;
			}
		}
			
		// A positive z pushes the item away from the viewer, so it is drawn smaller.
		camera.translate(0.0f, 0.0f, zoomAmount);
		if (this.alphaMode) {
			// Integer division: any offset below itemWidth keeps full alpha 255, and one width
			// away gives 127.
			int alphaAmount =  (255 - Math.abs(offset) / itemWidth * 128);
			imageView.setAlpha(alphaAmount);
		}
		
		if (offset != 0)
		{
			int rotation;
			// Mode 0 turns items toward the centre, mode 2 uses the opposite sign, and mode 1
			// applies no rotation.
			if(0 == showMode)
			{
				rotation = rotationAngle;
				if(offset < 0)
				{
					rotation = - rotation;
				}
				
				camera.rotateY(rotation);				
			}else if(2 == showMode){
				rotation = rotationAngle;
				if(offset > 0)
				{
					rotation = - rotation;
				}
				camera.rotateY(rotation);				
			}
		}		
		
		camera.getMatrix(imageMatrix);
		// Moving the origin to the item's centre before the camera matrix and back after it makes
		// the rotation and zoom pivot about the middle instead of the top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);

		camera.restore();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// This value is used below as a child index to reorder drawing.
		int firstVisible = super.computeHorizontalScrollOffset()
				- getFirstVisiblePosition();

		int result = super.getChildDrawingOrder(childCount, i);
		// When the base order would draw child result at step result-1, and that step is at or
		// past firstVisible, the order is mirrored. For example, childCount 5, firstVisible 1 and
		// i 2 give 5+1-2-1 = 3.
		if (i == result - 1) {
			if (firstVisible <= i)
				result = childCount + firstVisible - i - 1;
		}
		return result;
	}


	/**
	 * Supplies one image view per icon URL. The views are sized from imageWidth and viewHeight,
	 * and each bitmap is taken from XBitmapPool.
	 */
	public static class ImageAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> imageUrls;
	
		private int shadowRadius = 0;
		private int shadowOffset = 0;

		int imageWidth = 0;
		int viewHeight = 0;
		int imageHeight = 0;

		public ImageAdapter(Context c) {
			context = c;		
		
			setImageSize(XUIUtil.getInstance().dipToPx(160), XUIUtil.getInstance().dipToPx(182));		
		}
	
		public void setImageSize(int width,int height){
			imageWidth = width;
			imageHeight = height;
			// The view is one and a half times the image height, so 200px yields 300px.
			this.viewHeight = height * 3/2;
		}	
	
		public void setShadow(int radius, int offset){
			shadowOffset = offset;
			shadowRadius = radius;
		}

		public void setDatas(List<? extends IXData> items){
			// The old list is emptied first, so a null or empty input leaves getCount at 0.
			if(imageUrls!= null){
				imageUrls.clear();
			}
		
			if(items != null && items.size() > 0){
				if(imageUrls == null){
					imageUrls = new ArrayList<String>( items.size());
				}
			
				for (IXData data : items) {
					IXDataItem item = (IXDataItem) data;
					String icon = item.getIcon();
					if(icon != null && icon.length() > 0){
						imageUrls.add(icon);
					}else{
						// An empty entry keeps positions aligned with the items, so position n
						// always refers to item n.
						imageUrls.add("");
					}
				}
			}					
		}	
	
		public int getCount() {
			return imageUrls == null ? 0 : imageUrls.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {		
			// Only ImageView instances are reused, and they are cast to XImageView. Size and
			// shadow are set just when a view is first created.
			if (convertView != null && convertView instanceof ImageView) {
				XImageView imageView = (XImageView)convertView;
			
				imageView.setImageDrawable(createItemDrawable(position));		
				imageView.setScaleTypeTopCrop(imageWidth, viewHeight);
			}
			else {
				XImageView imageView = new XImageView(context);
				convertView = (View)imageView;		
			
				int height = parent.getHeight();
				// A measured parent shorter than viewHeight bounds the view's height. A height of
				// 0 or 1 means the parent is not measured yet, and viewHeight is used.
				if(height > 1 && height < viewHeight)
				{
					imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, height));
				}else{
					imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, viewHeight));
				}
						
				imageView.setImageDrawable(createItemDrawable(position));
				imageView.setScaleTypeTopCrop(imageWidth, viewHeight);	
				if(this.shadowRadius != 0){
					imageView.getDrawEffect().setShadow(shadowRadius, shadowOffset, 0);
				}
			}	

			return convertView;
		}
	
		BitmapDrawable createItemDrawable(int position){
			String imageUrl = this.imageUrls.get(position);
		
			BitmapDrawable drawable = null;
			Bitmap temp = XBitmapPool.getInstance().getBitmap(imageUrl);
		
			if (temp == null) 
			{
				// Falls back to a default icon when the pool has no bitmap for the URL. If that is
				// also null, the method returns null.
				temp = XUIUtil.getInstance().getDefaultIconBitmap(3);			
			}
			
			if (temp !=null) {	
					temp = XBitmapPool.getInstance().createReflectionImage(temp, imageWidth, imageHeight, 1, 0);
					drawable = new BitmapDrawable(context.getResources(), temp);
					drawable.setAntiAlias(true);
			}		
		
			return drawable;
		}

	}
}
