/*
 * Drives a ViewPager with one ImageView page per item, taken either from a list of data items or
 * from a list of drawable resource ids. The constructor finds the ViewPager under the root view
 * and registers this object as its adapter and page change listener. setDatas and setResIds
 * replace the backing list, set itemCount, toggle the empty view, notify the pager, update the
 * indicator and report the current page. With scroll-over on, blank placeholder pages pad both
 * ends, so pager position p shows item p-1. Pages removed by destroyItem are pooled and reused,
 * and finished downloads rebind the matching visible page.
 */
package com.lorrazo.xlib.ui.widget;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.adapter.BaseDataBind;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PhotoPager控件, or 数据分页滑动显示<br><br>
 * 
 * 用ViewPager实现页面切换滑动操作, 现支持数据分页显示.<br>
 * <li> 当没有数据时, 会显示空白页, 可以通过setEmptyText()设置空白文本;</li>
 * <li> 支持数据将滑动页作为首尾占位页显示, 这在循环循环滑动多页时可以在首页呈现出尾页动画效果;</li>
 * <li> 提供循环滑动的当前页, 滑动切换页的事件监听.</li>
 * <br>
 * 
 */
public class XPhotoPager extends PagerAdapter implements XDownloadListener
{
	/**
	 * 绑定数据, 通常用ViewPager来循环滑动页面切换, 现支持数据分页显示.<br>
	 * 当没有数据时, 会显示空白页.<br>
	 * 
	 * @param rootView	XPhotoPager的容器根View
	 * @param viewPagerId	rootView根基础的ViewPager容器视图Resource id
	 */
	public XPhotoPager(View rootView, int viewPagerId)
	{
		this.rootView = rootView;

		// If the id is not found, viewPager stays null and setDatas and setResIds return 0 without
		// storing anything.
		ViewPager v = (ViewPager) this.rootView.findViewById(viewPagerId);
		if (v != null) {
			v.setAdapter(this);
			v.setOnPageChangeListener(pageChangeListener);
			this.viewPager = v;
		}
		
		// Pool of detached image pages; instantiateItem takes from its front before creating new
		// views.
		recycledViews = new ArrayList<ImageView>(4);
	}

	@Override
	public void	destroyItem(View container, int position, Object object)
	{
		// Only image pages are pooled; placeholders are just removed, because the same instances
		// are added again later.
		if (object instanceof ImageView) {
			ImageView iv = (ImageView) object;
			((ViewPager) container).removeView(iv);
			recycledViews.add(iv);
		}
		else {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public void	finishUpdate(View container)
	{
		// nothing
	}

	// 如果显示总首位视图, 总共显示item个数=数据个数+2
	@Override
	public int	getCount()
	{
		// Example: 5 items with scrollOver gives 7 positions, 0 and 6 being placeholders; with no
		// items the count stays 0, so placeholders never appear alone.
		return scrollOver && itemCount > 0 ? itemCount + 2 : itemCount;
	}
	
	// 数据变化时所有页面都重新创建
	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		if (scrollOver) {
			if (0 == position) {
				// 首部占位页
				if (null == headPlaceholder) {
					headPlaceholder = new View(rootView.getContext());
				}
				((ViewPager) container).addView(headPlaceholder);
				return headPlaceholder;
			}
			else if (position == getCount() - 1) {
				// 尾部占位页
				if (null == tailPlaceholder) {
					tailPlaceholder = new View(rootView.getContext());
				}
				((ViewPager) container).addView(tailPlaceholder);
				return tailPlaceholder;
			}
			// Converts the pager position to a data index, so position 1 binds item 0.
			position = position - 1;
		}
		
		View v;
		ImageView iv;
		// Pooled views keep the id, view class and click listener they were created with, so later
		// setPageViewId or setUseZoom calls reach only new views; setScaleType also updates pooled
		// ones.
		if (recycledViews.size() <= 0) {
			if (useZoom) {
				iv = new XTouchImageView(rootView.getContext());
				v = iv;
			}
			else {
				iv = new ImageView(rootView.getContext());
				v = iv;
			}
			iv.setId(pageViewId);
			
			// The zoomable view sets its own matrix through resetMatrix in bindImage, so the scale
			// type is applied only to plain ImageViews.
			if (!useZoom) {
				iv.setScaleType(scaleType);
			}
			
			iv.setOnClickListener(new XPhotoPagerClickListener(this));
		}
		else {
			iv = recycledViews.remove(0);
			v = iv;
		}
		
		this.bindImage(position, iv);
		
		// The tag is the data index, not the pager position; downloadFinish looks the page up with
		// findViewWithTag using that index.
		iv.setTag(position);
		((ViewPager) container).addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return v;
	}

	@Override
	public boolean	isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void	restoreState(Parcelable p, ClassLoader c)
	{
		// nothing
	}

	@Override
	public Parcelable	saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
		// nothing
	}
	
	/**
	 * 图片页绑定数据对象
	 * @param db
	 * @see BaseDataBind
	 */
	public void setDataBind(BaseDataBind db) {
		dataBind = db;
	}
	
	/**
	 * 子页面的id
	 * @param id
	 */
	public void setPageViewId(int id) {
		this.pageViewId = id;
	}
	
	/**
	 * 缩放变换类型
	 * @param scaleType
	 */
	public void setScaleType(ImageView.ScaleType scaleType){
		this.scaleType = scaleType;
		for(ImageView iv : recycledViews){
			iv.setScaleType(scaleType);
		}
	}
	
	/**
	 * 是否使用缩放功能
	 * @param useZoom
	 */
	public void setUseZoom(boolean useZoom) {
		// Zoom is enabled only when requested and Build.VERSION.SDK parses to 7 or more; for
		// example, true on SDK 8 stays true, and true on SDK 6 becomes false.
		this.useZoom = useZoom && (Integer.parseInt(Build.VERSION.SDK) < 7 ? false : useZoom);
	}
	
	
	/**
	 * 设置滑动时, 显示总页面首位呈现尾页/首页效果
	 * @param scrollOver
	 */
	public void setUseScrollOver(boolean scrollOver)
	{
		this.scrollOver = scrollOver;
	}
	
	
	/**
	 * 关联页面指示器对象
	 * @param pi
	 * @see PageIndicator
	 */
	public void setPageIndicator(PageIndicator pi) {
		pageIndicator = pi;
	}
	
	
	/**
	 * 数据页面总数（不含首尾占位页）
	 * @return 页面总数
	 */
	public int count() { return itemCount; };
	
	
	public int setDatas(List<? extends IXData> listDatas, int countNeed) {
		if (null == viewPager) return 0;

		if (dataItems == null) {
			// The initial capacity is the list size capped at countNeed, or 1 for a null list; an
			// existing array is cleared and reused instead.
			int count = listDatas == null ? 1 : listDatas.size();
			if (countNeed > 0 && count > countNeed) {
				count = countNeed;
			}
			
			dataItems = new XDataArray<IXDataItem>(count);
		}
		else {
			dataItems.clear();
		}
		
		if (listDatas !=  null)
		{
			// A countNeed of zero or less means no limit; for example, 10 items with countNeed 3
			// copies the first 3. Each element must implement IXDataItem, or the cast throws.
			int count = countNeed <= 0 || listDatas.size() < countNeed ? listDatas.size() : countNeed;
			for(int i = 0; i < count; i++)
			{
				
				IXDataItem di = (IXDataItem)listDatas.get(i);
				dataItems.add(di);
			}
		}
		
		itemCount = dataItems.size();
		// When the list ends up empty, the pager and its siblings are hidden and the empty view is
		// shown.
		this.showEmptyView(itemCount <= 0);
		
		this.notifyDataSetChanged();
		
		// currentIndex starts at -1 and becomes 0 on the first non-empty load; later loads do not
		// reset it.
		if (itemCount > 0 && currentIndex < 0) {
			currentIndex = 0;
		}
		
		if (pageIndicator != null) {
			pageIndicator.setCount(itemCount);
		}
		
		// With scrollOver, the pager is moved to currentIndex+1 to skip the head placeholder
		// before the listener is told the current item.
		if (itemCount > 0 && currentIndex >= 0 && pagerListener != null) {
			if (scrollOver) {
				viewPager.setCurrentItem(currentIndex + 1);
			}
			
			pagerListener.onPageChanged(currentIndex, dataItems.get(currentIndex));
		}
		
		return itemCount;
	}

	public int setResIds(List<Integer> ids, int countNeed) {
		// Clearing the data items makes bindImage use resource ids and makes downloadFinish ignore
		// callbacks.
		dataItems = null;

		if (null == viewPager) return 0;
		
		if (resIds == null) {
			int count = ids == null ? 1 : ids.size();
			if (countNeed > 0 && count > countNeed) {
				count = countNeed;
			}
			
			resIds = new ArrayList<Integer>(count);
		}
		else {
			resIds.clear();
		}
		
		if (ids !=  null)
		{
			int count = countNeed <= 0 || ids.size() < countNeed ? ids.size() : countNeed;
			for(int i = 0; i < count; i++)
			{
				
				resIds.add(ids.get(i));
			}
		}
		
		itemCount = resIds.size();
		this.showEmptyView(itemCount <= 0);
		
		this.notifyDataSetChanged();
		
		if (itemCount > 0 && currentIndex < 0) {
			currentIndex = 0;
		}
		
		if (pageIndicator != null) {
			pageIndicator.setCount(itemCount);
		}
		
		if (itemCount > 0 && currentIndex >= 0 && pagerListener != null) {
			if (scrollOver) {
				viewPager.setCurrentItem(currentIndex + 1);
			}
			// Resource pages have no data item, so the listener receives null.
			pagerListener.onPageChanged(currentIndex, null);
		}
		
		return itemCount;
	}
	
	
	/*
	 * 移除所有页面
	 */
	public void clear()
	{
		// Drops both sources and the pool; neither the pager nor currentIndex is updated here.
		itemCount = 0;
		dataItems = null;
		resIds = null;
		recycledViews.clear();
	}
	
	/**
	 * 设置页面变换/点击事件监听回调
	 * @param listener
	 */
	public void setPagerListener(XPhotoPager.PagerListener listener)
	{
		pagerListener = listener;
	}
	
	/*
	 * 获取当前循环滑动的页面索引号
	 */
	public int currentIdx()
	{
		return currentIndex;
	}
	
	/**
	 * 设置当前滑动页的页面索引号
	 * @param pos
	 */
	public void setCurrentIdx(int pos)
	{
		// Converts a data index to a pager position; with scrollOver, index 2 becomes position 3.
		int index = scrollOver ? pos + 1 : pos;
		viewPager.setCurrentItem(index);
	}
	
	/*
	 * 设置空白文本
	 * @param text
	 */
	public void setEmptyText(String text)
	{
		if (null == emptyView) {
			// The empty view is looked up once by the fixed id Res.id.tvEmpty; if it is absent,
			// this returns and showEmptyView does nothing.
			emptyView = (View) rootView.findViewById(Res.id.tvEmpty);
			if (null == emptyView) {
				return;
			}
		}
		
		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(text);
		}
		
		// A null text hides the empty view and restores the hidden siblings.
		if (text == null) {
			showEmptyView(false);
		}
	}
	
	
	/**
	 * 显示/隐藏没数据时的空白View
	 */
	public void showEmptyView(boolean show)
	{
		if (emptyView != null) {
			if (show) {
				if (null == visibleStates) {
					visibleStates = new HashMap<View, Integer>(8);
				}
				
				// Hides every child of the empty view's parent, remembering any visibility other
				// than GONE so INVISIBLE and VISIBLE come back as they were.
				ViewGroup vg = (ViewGroup) emptyView.getParent();
				int count = vg.getChildCount();
				for (int c = count - 1; c >= 0; c--) {
					View v = vg.getChildAt(c);
					if (View.GONE != v.getVisibility()) {
						visibleStates.put(v, v.getVisibility());
					}
					
					v.setVisibility(View.GONE);
				}
				
				emptyView.setVisibility(View.VISIBLE);
			}
			else {
				if (null != visibleStates) {
					ViewGroup vg = (ViewGroup) emptyView.getParent();
					int count = vg.getChildCount();
					for (int c = count - 1; c >= 0; c--) {
						View v = vg.getChildAt(c);
						// Only children that are still GONE and have a recorded state are
						// restored; entries stay in the map after restoring.
						if (View.GONE == v.getVisibility() && visibleStates.containsKey(v)) {
							v.setVisibility(visibleStates.get(v));
						}
					}
				}
	
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	XDataArray<IXDataItem> dataItems;
	private ArrayList<Integer> resIds;
	ArrayList<ImageView> recycledViews;
	
	ViewPager viewPager;
	private View rootView;

	
	/**
	 * Data index of the current page, or -1 before any data has been loaded.
	 */
	int currentIndex = -1;
	/**
	 * Number of real pages, not counting placeholders.
	 */
	int itemCount = 0;
	
	private View emptyView = null;
	private HashMap<View, Integer> visibleStates;
	
	private ImageView.ScaleType scaleType = ImageView.ScaleType.MATRIX;
	BaseDataBind dataBind = null;
	
	int pageViewId = 0;
	boolean useZoom = false;
	
	boolean scrollOver = true;
	
	private View headPlaceholder = null;
	private View tailPlaceholder = null;
	
	XPhotoPager.PagerListener pagerListener;
	PageIndicator pageIndicator;
	
	
	/**
	 * The page change logic lives in a separate listener that receives this adapter.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new XPhotoPagerPageListener(this);

	
	private void bindImage(int position, ImageView iv)
	{
		// Resource ids take precedence whenever they are set.
		if (resIds != null) {
			iv.setImageResource(resIds.get(position));
		}
		else {
			IXDataItem di = dataItems.get(position);
			
			// The binder fills the view and receives this adapter, which implements
			// XDownloadListener, as its listener.
			if (dataBind != null) {
				dataBind.setData(di);
				dataBind.bindTo(iv, this);
			}
			else {
				iv.setImageBitmap(XBitmapPool.getInstance().getBitmap(di.getIcon()));
			}
		}
		
		if (useZoom) {
			XTouchImageView xiv = (XTouchImageView) iv;
			xiv.resetMatrix();
		}
		else if (scaleType == ImageView.ScaleType.MATRIX) {
			Drawable dw = iv.getDrawable();
			
			// 当设置为全屏宽度适配缩放时，页面需要获取全屏宽度来计算页面的缩放比宽度值
			int ow = dw.getIntrinsicWidth();
			int pagerWidth = viewPager.getWidth();
			int pagerHeight = viewPager.getLayoutParams().height;
			
			// Falls back to the screen width when the pager has no measured width yet, and to the
			// parent's layout height when the pager's layout height is not a positive size.
			int scaleWidth = pagerWidth > 0 ? pagerWidth : XDevice.getInstance().getScreenWidth();
			int scaleHeight = pagerHeight > 0 ? pagerHeight : ((View) viewPager.getParent()).getLayoutParams().height;
			
			// Without a known height, the image is scaled uniformly to the width; for example, a
			// 400px-wide image in an 800px pager gets rate 2.0.
			if (scaleHeight <= 0) {
				if (scaleWidth > 0 && ow != scaleWidth) {
					float rate = (scaleWidth * 1.0f) / ow;
					Matrix imgMatrix = iv.getImageMatrix();
					imgMatrix.setScale(rate, rate);
					iv.setImageMatrix(imgMatrix);
				}
			}			
			else {
				// 显示区域按比例计算最大的图片缩放大小
				float xrate = (scaleWidth * 1.0f) / ow;
				float yrate = (scaleHeight * 1.0f) / dw.getIntrinsicHeight();
				
				if (1 != xrate || 1 != yrate) {
					Matrix imgMatrix = iv.getImageMatrix();
					// Example: a 400x300 image in 800x900 gives xrate 2.0 and yrate 3.0, so it
					// scales by 3 to 1200 wide and shifts left by (1200-800)/2=200 to center it;
					// otherwise it fits the width.
					if (yrate > xrate) {
						imgMatrix.setScale(yrate, yrate);
						float dw1 = yrate * ow - scaleWidth;
						imgMatrix.postTranslate(-1 * dw1 / 2, 0);
					} else {
						imgMatrix.setScale(xrate, xrate);
					}
					
					iv.setImageMatrix(imgMatrix);
				}				
			}
		}
	}

	@Override
	public void downloadFail(Object data, XException e)
	{
		
	}

	@Override
	public void downloadFinish(Object data)
	{
		if (null == dataItems || null == data || !(data instanceof IXDataItem)) {
			return;
		}
		
		IXDataItem di = (IXDataItem) data;
		// Matches the finished item by guid, reloads it from the store when it has a positive data
		// id, then rebinds the visible page tagged with its index.
		int idx = dataItems.indexByGuid(di.getGuid());
		if (idx >= 0) {
			di = dataItems.get(idx);
			if (di.getDataId() > 0) {
				XDataService.getInstance().getStore().loadData(di);
			}

			ImageView iv = (ImageView) viewPager.findViewWithTag(idx);
			if (iv != null) {
				this.bindImage(idx, iv);
			}
		}
	}

	@Override
	public boolean isListenerValid()
	{
		// The callback counts as valid only while the root view is attached to a parent.
		return rootView.getParent() != null;
	}

	/**
	 * 页面滑动/点击回调接口
	 *
	 */ 
	public interface PagerListener {
		/**
		 * 滑动页面时回调
		 * @param index 页索引号
		 * @param di 用户自定义数据对象
		 */
		public void onPageChanged(int index, IXDataItem di);
	
		/**
		 * 页面单击
		 * @param index 页索引号
		 * @param di 用户自定义数据对象
		 */
		public void onClickPage(int index, IXDataItem di);
	}
}
