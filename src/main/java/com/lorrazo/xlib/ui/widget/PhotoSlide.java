/*
 * Runs an ImageSwitcher as a photo slider over a list of data items, with an optional
 * PageIndicator and an empty-state view in the same container. The constructor looks up the
 * switcher, makes this object its view factory, attaches the touch listener and builds a gesture
 * detector on this instance. setDatas fills the item array. showPhoto or showAdjacentPhoto then
 * pick an item by index, move the indicator, and either pass the item to SlideListener.onSlide or
 * show the bitmap cached under the item's icon key. When a download finishes for the current item,
 * that item is reloaded and shown again.
 */
package com.lorrazo.xlib.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

import java.util.List;

public class PhotoSlide implements ViewSwitcher.ViewFactory , XDownloadListener {
	final int swipeThreshold = 120;

	XDataArray<IXDataItem> dataArray;
	
	private View containerView;
	private Activity activity;
	private ImageSwitcher switcher;
	
	int currentIndex = 0;
	int photoCount = 0;
	
	GestureDetector gestureDetector = null;
	/**
	 * Built in the field initializer, so it already exists when the constructor attaches it to the
	 * switcher.
	 */
	View.OnTouchListener touchListener = new PhotoSlideTouchListener(this);
	
	/**
	 * Animation resource ids for stepping back and forward. showAdjacentPhoto loads them with
	 * AnimationUtils on every step, so they must hold valid animation resources before swiping.
	 */
	private int prevInAnimation = 0;
	private int prevOutAnimation = 0;
	private int nextInAnimation = 0;
	private int nextOutAnimation = 0;
	
	PhotoSlide.SlideListener slideListener;

	private PageIndicator pageIndicator ;
	
	boolean focused = false;
	private View emptyView = null;
	
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

	public PhotoSlide(Activity activity, View oContainerView, int resImageSwitcher) {

		this.activity = activity;
		this.containerView = oContainerView;
		
		switcher = (ImageSwitcher) containerView.findViewById(resImageSwitcher);
		switcher.setOnTouchListener(touchListener); 
		switcher.setFactory(this);

		gestureDetector = new GestureDetector(this.activity, new PhotoSlideGestureListener(this));
	}
	
	public void setPrevAnimation(int inAnim, int outAnim){
		prevInAnimation = inAnim;
		prevOutAnimation = outAnim;
	}
	
	public void setNextAnimation(int inAnim, int outAnim){
		nextInAnimation = inAnim;
		nextOutAnimation = outAnim;
	}
	
	/**
	 * Updates the switcher's existing children and keeps the value for views that makeView creates
	 * later. The cast holds because makeView only creates ImageViews.
	 */
	public void setScaleType(ImageView.ScaleType scaleType)
	{
		this.scaleType = scaleType;
		int count = switcher.getChildCount();
		for (int i = 0; i < count; i++) {			
			ImageView child = (ImageView)switcher.getChildAt(i);
			child.setScaleType(scaleType);
		}
	}
	
	public void setPageIndicator(PageIndicator pageIndicator)
	{
		this.pageIndicator = pageIndicator;
	}

	/**
	 * Loads up to limit items, where limit <= 0 means all, and returns how many were kept. For
	 * example, 10 items with limit 4 keeps 4, and with limit 0 keeps 10. currentIndex is not reset
	 * and nothing is shown, so callers follow with showPhoto.
	 */
	public int setDatas(List<? extends IXData> list, int limit) {
		
		if(dataArray == null){
			// The array is sized only on the first call, to the capped list size or to 1 for a
			// null list; later calls just clear it.
			int capacity = list == null ? 1:list.size();							
			if(limit > 0 && capacity > limit){
				capacity = limit;
			}
			
			dataArray = new XDataArray<IXDataItem>(capacity);
		}	
		else{
			dataArray.clear();
		}
		
		if(list != null){
			if( limit <= 0 || list.size() < limit)
			{
				limit = list.size();
			}
			
			for (int i = 0; i < limit; ++i) {
				// Each element must be an IXDataItem, or the cast throws.
				IXDataItem item = (IXDataItem) list.get(i);			
				dataArray.add( item);
			}		
		}

		photoCount = dataArray.size();	
		// The empty view reacts only after setEmptyText has located it.
		updateEmptyView(photoCount <= 0);
		
		if(pageIndicator != null){
			pageIndicator.setCount(photoCount);
		}
		
		return photoCount;
	}
	
	public void setSlideListener(PhotoSlide.SlideListener listener){
		this.slideListener = listener;
	}
	
	public boolean isFocused(){
		return focused;
	}
	
	public GestureDetector getGestureDetector(){
		return gestureDetector;
	}
	
	public View.OnTouchListener getTouchListener(){
		return touchListener;
	}
	
	/**
	 * Called by the ImageSwitcher to create its child views; each fills the frame and uses the
	 * current scale type.
	 */
	@Override
	public View makeView() {
		ImageView view = new ImageView(activity);

		view.setScaleType(scaleType);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return view;
	}
	
	public int count(){		
		return photoCount;
	}
	
	public int currentIdx(){
		return currentIndex;
	}
		
	/**
	 * Returns false without changes for an index outside 0..photoCount-1. A null item also returns
	 * false, but by then currentIndex has already moved.
	 */
	public boolean showPhoto(int index, boolean animate){
		if(index >= 0 && index < photoCount){
			 currentIndex = index;			 
			 IXDataItem item = dataArray.get(index);	
			 if(item == null){
				 return false;
			 }
			 
			 // The animations stay cleared for later animated calls until showAdjacentPhoto loads
			 // them again.
			 if(!animate){
				 switcher.setInAnimation(null);
				 switcher.setOutAnimation(null);
			 }	

			 if(pageIndicator != null){
				 pageIndicator.setCurrent(index);
				 pageIndicator.invalidate();
			 }
			 
			 // A listener takes over the display entirely; without one, the bitmap is fetched from
			 // XBitmapPool by the item's icon key.
			 if(this.slideListener!=null){
				 slideListener.onSlide(currentIndex, item);				
			 }else{
			     String bitmapKey = item.getIcon();

			     switcher.setImageDrawable(new BitmapDrawable(
				 XBitmapPool.getInstance().getBitmap(bitmapKey)));
			 }											
			 
			 return true;
		}
		return false;
	}
	
	/**
	 * The view is looked up and its text set only on the call that first finds it, so later calls
	 * keep the first text. Passing null shows the container's other content and hides the empty
	 * view.
	 */
	public void setEmptyText(String text){	
		if(emptyView == null){
			emptyView = containerView.findViewById(Res.id.tvEmpty);
			if(emptyView == null){
				return;
			}
			
			if(emptyView instanceof TextView){
				TextView textView = (TextView)emptyView;				
				textView.setText(text);
			}			
		}
		
		if(text == null){			
			updateEmptyView(false);
		}
	}

	public ImageSwitcher getSwitcher() {
		return switcher;
	}
	
	/**
	 * Gives every child of the empty view's parent the opposite visibility to the empty view, so
	 * either only the empty view or all content except it is visible.
	 */
	private void updateEmptyView(boolean visible){
		if(emptyView != null){
			if(visible){
				ViewGroup parent = (ViewGroup)emptyView.getParent();
				for (int i = parent.getChildCount() - 1; i >= 0; --i) {
					View child = parent.getChildAt(i);
					child.setVisibility(View.GONE);
				}
				
				emptyView.setVisibility(View.VISIBLE);
			}else{
				ViewGroup parent = (ViewGroup)emptyView.getParent();
				for (int i = parent.getChildCount() - 1; i >= 0; --i) {
					View child = parent.getChildAt(i);
					child.setVisibility(View.VISIBLE);
				}
				
				emptyView.setVisibility(View.GONE);				
			}
		}		
	}
	
	/**
	 * Steps one photo with the configured animations and returns false at either end without
	 * wrapping; for example, with 3 photos at index 2, next returns false.
	 */
	final boolean showAdjacentPhoto(boolean next){	
		boolean ret = true;		
		
		if( next){
			if( photoCount > currentIndex + 1 ){
				currentIndex++;
				switcher.setInAnimation(AnimationUtils.loadAnimation(activity, nextInAnimation));
				switcher.setOutAnimation(AnimationUtils.loadAnimation(activity, nextOutAnimation));
				showPhoto( currentIndex, true);					
            }else{
            	ret =  false;
            }
		}else{
			if( currentIndex > 0){
				currentIndex--;
				switcher.setInAnimation(AnimationUtils.loadAnimation(activity, prevInAnimation));
				switcher.setOutAnimation(AnimationUtils.loadAnimation(activity, prevOutAnimation));
                showPhoto( currentIndex,true);
            }else{
            	ret = false;
            }
		}

		return ret;
	}

	@Override
	public void downloadFail(Object paramObject, XException paramXException) {
		
	}

	@Override
	public void downloadFinish(Object paramObject) {
		// Only a download matching the item shown at currentIndex causes a refresh; downloads for
		// other items are ignored here.
		if(paramObject!=null && paramObject instanceof IXDataItem){
			IXDataItem item = dataArray.get(currentIndex);
			if(item.isEqualData((IXData)paramObject)){
				XPSService.getInstance().getStore().loadData(item);
				if(slideListener!=null){
					slideListener.onSlide(currentIndex, item);
				}else{	
					switcher.setImageDrawable(new BitmapDrawable(
						XBitmapPool.getInstance().getBitmap(item.getIcon())));
				}
			}
		}
	}

	/**
	 * Reports this listener as still wanted while the switcher is attached to a parent.
	 */
	@Override
	public boolean isListenerValid() {
		return switcher.getParent() != null;
	}
	

	public interface SlideListener {
		public void onSlide(int index, IXDataItem item);
		public void onClickItem(int index, IXDataItem item);
	}
}
