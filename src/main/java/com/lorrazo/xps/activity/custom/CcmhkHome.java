/*
 * Builds a home page of tappable images, one per child item of the activity's channel, stacked in
 * rows inside the content layout. onCreate reads the margin, item spacing and stretch mode from
 * the channel's UI parameters, pads the container and applies the page background skin. onStart
 * then clears the container and rebuilds the rows from the channel's children using those values.
 */
package com.lorrazo.xps.activity.custom;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.XpsDataBind;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

/**
 *在首页做了图片跳转
 *
 */
public class CcmhkHome extends BaseActivity {
	
	/**
	 * One listener instance is shared by every image view made in addItemView; each view's tag
	 * holds its child index.
	 */
	private View.OnClickListener itemClickListener = new HomeItemClickListener(this);	
	
	/**
	 * Gap in pixels between rows and between side-by-side images, set in onCreate and read by
	 * onStart and addItemView.
	 */
	private int itemSpacing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(null == getImpl()) return;
		
		setContentView(R.layout.ccmhkHome);
		
		XPSChannel channel = (XPSChannel)getData();
		if(null == channel) {
			XLog.getLog().error("CcmhkHome onCreate error: no channel data!");
			finish();
			return;
		}
		
		XAttributeSet ui = channel.uiParams;
		// The navigation bar stays hidden only for home data whose UI parameters set
		// showNavgationBar to false.
		if (!getImpl().isHomeData() || ui == null || ui.getBoolean("showNavgationBar", true)) {
			showNavbar();
		}
		
		View container = findViewById(R.id.contentLayout);
		
		int paddingPixs = ui.getDipToPx(this, "margin", 0);
		itemSpacing = ui.getDipToPx(this, "itemSpacing", 0);
		
		// Modes 1 and 2 scale both margin and spacing by the width scale, mode 3 scales only the
		// spacing, and other values scale neither; e.g. a 10 px margin with scale 1.5 becomes 15
		// px, truncated to int.
		int nStretchMode = ui.getInt("stretchMode", 0);
		if( 1 == nStretchMode || 2 == nStretchMode) {
			paddingPixs *= UiHelper.obtain().getWidthScale();
		}
		
		if( 1 == nStretchMode || 2 == nStretchMode || 3 == nStretchMode) {
			itemSpacing *= UiHelper.obtain().getWidthScale();
		}
		
		Rect space = new Rect();
		space.top = space.bottom = space.left = space.right = paddingPixs;
		container.setPadding(space.left, space.top, space.right, space.bottom);
		
		XUiSkin skin = channel.getSkin();
		if(null != skin) {
			skin = skin.getContainer("PageProperty/pageBackground");
			if(null != skin) {
				skin.setBackground(container);
			}		
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		ViewGroup container = (ViewGroup)findViewById(R.id.contentLayout);
		
		XPSChannel channel = (XPSChannel)getData();
		XDataArray<IXData> datas = channel.getChilds();
		
		// E.g. a 720 px screen with no padding gives topHeight 720*630/750 = 604 and bottomHeight
		// 720*291/750 = 279 after integer division.
		int itemWidth = XDevice.getInstance().getScreenWidth();
		itemWidth -= container.getPaddingLeft();
		itemWidth -= container.getPaddingRight();
		int topHeight = itemWidth * 630 / 750;
		int bottomHeight = itemWidth * 291 / 750;
		
		// Clearing first keeps a repeated onStart from stacking a second copy of the rows.
		container.removeAllViewsInLayout();
		
		if(null != datas && datas.size() > 0) {
			final int count = datas.size();
			int nIndex;
			// With five items, row one holds items 0 and 1, row two holds item 2 alone, and the
			// loop pairs items 3 and 4; with one item only the loop runs and item 0 fills a short
			// row.
			if(count >= 2) {
				{
					//在列表底部添加数据项
					ViewGroup row = addRow(container, topHeight);			
					addItemView(row, 1, datas.get(0)).setTag(Integer.valueOf(0));
					addItemView(row, 1, datas.get(1)).setTag(Integer.valueOf(1));
				}
				
				nIndex = 2;
			} else nIndex = 0;
			
			if(count >= 3) {
				
				if(itemSpacing > 0) addRow(container, itemSpacing);
				
				ViewGroup row = addRow(container, bottomHeight);			
				addItemView(row, 2, datas.get(nIndex)).setTag(Integer.valueOf(nIndex));
				
				nIndex ++;
			} 
			
			while(nIndex < count) {
				
				if(itemSpacing > 0) addRow(container, itemSpacing);
				
				ViewGroup row = addRow(container, bottomHeight);
				
				// A lone remaining item takes the whole row; otherwise two share it.
				if(count - nIndex < 2) {
					//在列表底部添加数据项
					addItemView(row, 2, datas.get(nIndex)).setTag(Integer.valueOf(nIndex));
					nIndex ++;
				} else {
					//在列表底部添加数据项
					addItemView(row, 1, datas.get(nIndex)).setTag(Integer.valueOf(nIndex));
					nIndex ++;
					addItemView(row, 1, datas.get(nIndex)).setTag(Integer.valueOf(nIndex));
					nIndex ++;
				}
			}			
		}
	}
	
	private ViewGroup addRow(ViewGroup parent, int height) {
		ViewGroup row = new LinearLayout(this);
		parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
		return row;
	}
	
	/**
	 * Weight 1 gives width 0 and weight 1 so images split the row equally, adding a left margin of
	 * itemSpacing to each one after the first; any other value makes the image fill the row.
	 */
	private View addItemView(ViewGroup row, int numColumnWeigth, IXData data) {
		XImageView imageView = new XImageView(this);			
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		if(1 == numColumnWeigth){
			params.width = 0;
			params.weight = 1f;
			if(row.getChildCount() > 0) {
				params.leftMargin = itemSpacing;
			}
		}
		
		row.addView(imageView, params);
		imageView.setOnClickListener(itemClickListener);
		imageView.setId(R.id.icon);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundResource(R.drawable.itemBackground);

		XpsDataBind dataBind = new XpsDataBind();
		dataBind.setData(data);
		dataBind.bindTo(imageView);
		
		return imageView;
	}
	
	
	
}
