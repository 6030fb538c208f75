/*
 * Shows a channel's child items as square cells, either in one scrolling GridView or split across
 * ViewPager pages whose XGridViews each show a slice of the shared ItemAdapter through an
 * XSubAdapter. onCreate picks the cell layout and sizes the cells from the screen width. It also
 * decides between grid and paged mode and styles the header's title, logo, page index and setting
 * button from the channel parameters and skins. onStart either opens the data or, when it is
 * already open, calls dataDidFinish at once. dataDidFinish then fills the adapter and grows or
 * trims the page list. pageSize, pages, columnWidth and columnCount are set in onCreate only in
 * paged mode and read in dataDidFinish; a pageSize of 0 means grid mode.
 */
package com.lorrazo.xps.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XBitmapDrawable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.adapter.XPagerAdapter;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;
import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ItemAdapter;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.GridLayoutHelper;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;

public class WP7Activity extends BaseActivity {
	ItemAdapter adapter;
	XPagerAdapter pagerAdapter;
	GridView gridView;
	int pageSize = 0;
	ArrayList<View> pages = null;
	int columnWidth, columnCount =2;
	View headerView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an implementation the activity returns before any view is set, so every view
		// field stays null.
		if(getImpl()==null)
			return;
		setContentView(R.layout.wp7Activity);
		XPSChannel channel = (XPSChannel)getData();
		XAttributeSet attrs = channel.uiParams;
		headerView = findViewById(R.id.header);

		gridView = (GridView) findViewById(R.id.grid);
		XUiSkin skin = channel.getSkin();
	    if(skin!=null){
	    	skin = skin.getContainer("PageProperty");
	    }
		adapter = new ItemAdapter(this, channel.uiParams, skin);
		adapter.setBackgroundRes(R.drawable.itemBackground);
		// A transparent selector draws no highlight behind a pressed or selected cell.
		gridView.setSelector(new ColorDrawable(0));
		// A "cell" template from the channel takes priority. iconShowMode 1 selects the icon
		// layout. Any other case uses the plain cell layout and clears the title background color
		// on the PageProperty skin passed to the adapter.
		if (mImpl.isLayoutAvailable("cell"))
			adapter.setTemplate(channel.uiTemplate, "cell");
		else if (attrs != null && 1==attrs.getInt("iconShowMode"))
			adapter.setItemLayout(R.layout.wp7IconCell);
		else {
			adapter.setItemLayout(R.layout.wp7Cell);
			if(skin!=null){
				skin.setAttribute("channelTitleBackgroundColor", null);
			}
		}

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		GridLayoutHelper layout = new GridLayoutHelper();
		layout.columnCount = 2;
		if (attrs != null) layout.columnCount = attrs.getInt("itemCountPerRow", layout.columnCount );
		// Cells are square, and the columns plus the gaps between them fill the padded screen
		// width. For example, width 720, padding 10 each side, 2 columns and spacing 20 give (720
		// - 20 - 20) / 2 = 340.
		layout.cellHeight = layout.cellWidth = (XDevice.getInstance().getScreenWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight()  - (layout.columnCount - 1)
				* layout.spacing)
				/ layout.columnCount;

		gridView.setNumColumns(layout.columnCount);
		gridView.setColumnWidth(layout.cellWidth);
		gridView.setVerticalSpacing(layout.spacing);
		gridView.setHorizontalSpacing(layout.spacing);
		adapter.setItemSize(layout.cellWidth, layout.cellHeight);

		boolean switchMode = false;
		if (channel.uiParams != null) {
			if (1 == channel.uiParams.getInt("switchMode", 0)) {
				switchMode = true;
				View viewIndicator = headerView.findViewById(R.id.pageIndex);
				if(viewIndicator!=null)
					viewIndicator.setVisibility(View.VISIBLE);
				// The integer division happens before the multiply, so only whole rows count. With
				// a display height of 1280, 86dp as 172px and 340px cells, (1280 - 172) / 340 = 3
				// rows, times 2 columns = 6 items per page.
				pageSize = (getWindowManager().getDefaultDisplay().getHeight() - UiHelper.obtain().dipToPx(86))
						/ layout . cellHeight * layout.columnCount;
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				pagerAdapter = new XPagerAdapter();
				pages = new ArrayList<View>(4);
				pagerAdapter.setViews(pages);
				pager.setAdapter(pagerAdapter);
				columnWidth = layout.cellWidth;
				columnCount = layout.columnCount;
				// The page-change listener receives the activity so it can update the header's
				// page index.
				pager.setOnPageChangeListener(new WP7PageNumberListener(this));
			} 
			
			// Grid mode hides the page index but keeps its space (INVISIBLE), and shows the grid
			// in place of the pager.
			if(!switchMode){
				if (null != headerView.findViewById(R.id.pageIndex) ) {
					headerView.findViewById(R.id.pageIndex).setVisibility(View.INVISIBLE);
				}
				findViewById(R.id.pager).setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
			TextView txtTitle = (TextView) headerView
					.findViewById(R.id.title);
			if(txtTitle!=null){
				// A topViewInfo of 0 shows the title and 1 shows the logo. Any other value hides
				// both.
				int info = channel.uiParams != null ? channel.uiParams.getInt(
						"topViewInfo", 0) : 0;
				if(0 == info){
					txtTitle.setVisibility(View.VISIBLE);
					// For home data the title is the configured application name rather than the
					// channel's own title.
					if (getImpl().isHomeData()) {
						txtTitle.setText(XPSService.getInstance().getConfig().getStrConfig("appname"));
					} else
						txtTitle.setText(channel.title);
					if (channel.uiParams.hasAttribute("titleFontSize")) {
						txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, channel.uiParams.getInt("titleFontSize"));
					}
				}else{
					txtTitle.setVisibility(View.INVISIBLE);
				}
			}
			ImageView imgLogo = (ImageView) headerView
					.findViewById(R.id.logo);

			if(imgLogo!=null){
				int info = channel.uiParams != null ? channel.uiParams.getInt(
						"topViewInfo", 0) : 0;
				if(1 == info){
					imgLogo.setVisibility(View.VISIBLE);
					XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty/showOrHideLogo"); 
					if(uiSkin!=null&&uiSkin!=null){
						Bitmap logoImage = uiSkin.getBitmap("logoImage");
						if(logoImage!=null){
							imgLogo.setImageBitmap(logoImage);
						}
					}
				}else{
					imgLogo.setVisibility(View.GONE);
				}
			}
		}

		XBitmapDrawable drawable;
		if (skin != null) {
			TextView viewTitle = (TextView) headerView
					.findViewById(R.id.title);
			XUiSkin bgSkin = skin.getContainer("pageBackground");
			if (bgSkin != null) {
				// The page background skin is applied to the header's parent view, not to the
				// header itself.
				bgSkin.setBackground((View)headerView.getParent());
			}
			if (viewTitle != null && skin.hasAttribute("topTitleColor"))
				viewTitle.setTextColor(skin.getColor("topTitleColor"));
			viewTitle = (TextView) headerView.findViewById(R.id.pageIndex);
			if (viewTitle != null && skin.hasAttribute("pageIndexColor"))
				viewTitle.setTextColor(skin.getColor("pageIndexColor"));
			if (viewTitle != null
					&& skin.hasAttribute("pageIndexBackgroundColor")) {
				drawable = new XBitmapDrawable(getResources(), null);
				drawable.setBgColor(skin.getColor("pageIndexBackgroundColor"));
				// A 16dp corner radius gives the page index a rounded badge behind its text.
				drawable.setCornerRadius(
						UiHelper.obtain().dipToPx(16), true, true);
				drawable.setAntiAlias(true);
				viewTitle.setBackgroundDrawable(drawable);
			}
			 
		}
		 
		View view = headerView.findViewById(R.id.setting);
		// The setting button is shown by default, including when there are no attributes, unless
		// showSetting is false.
		boolean showSetting = view!=null && (null==attrs || attrs.getBoolean("showSetting", true));
		if (showSetting) {
			XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty"); 
			
			if (uiSkin != null) {
				 
				// Visibility is only forced on when the global skin supplies an icon; otherwise
				// the button keeps its layout visibility. The click listener is attached either
				// way.
				if (uiSkin.hasAttribute("settingIcon")) {
					view.setVisibility(View.VISIBLE);
					Drawable drawableSettingIcon = new BitmapDrawable(uiSkin.getBitmap("settingIcon"));
					view.setBackgroundDrawable(drawableSettingIcon);
				} 
			}
			view.setOnClickListener(settingClickListener);
		}else if(view!=null){
			view.setVisibility(View.GONE);
		}
		 
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener and
	 * itemClickListener exist when onCreate attaches them.
	 */
	View.OnClickListener settingClickListener = new WP7SettingClickListener(this);
	
	@Override
	protected void onStart() {
		super.onStart();
		// Data that is already open is redisplayed through dataDidFinish(0), which also clears the
		// update indicator.
		if (!getData().isOpened()) {
			setUpdateIndicator(true);
			openData();
		} else
			dataDidFinish(0);
	}

	@Override
	public void dataDidFinish(int ret) {
		XDataArray<IXData> data = ((XPSChannel) getData()).getChilds();
		adapter.setItems(data);
		if (pageSize > 0) {
			// split the items into pages
			int totalPage = data.size() / pageSize;
			if (data.size() > 0 && data.size() % pageSize > 0) {
				totalPage++;
			}
			if (totalPage > pages.size()) {
				// Existing pages are kept, and new pages start at the first item after them, so
				// only the missing pages are built.
				int startIndex = pages.size() * pageSize;
				// The post-decrement loop runs exactly totalPage - pages.size() times.
				for (int i = totalPage - pages.size(); i --> 0;) {
					XGridView pageGridView = new XGridView(this);
					XSubAdapter subAdapter = new XSubAdapter(adapter);
					subAdapter.subAdapter(startIndex,
							startIndex + pageSize);
					pageGridView.setAdapter(subAdapter);
					pageGridView.setStretchMode(GridView.NO_STRETCH);
					pageGridView.setNumColumns(columnCount);
					pageGridView
							.setColumnWidth(columnWidth);
					pageGridView.setPadding(gridView.getPaddingLeft(),
							gridView.getPaddingTop(), gridView.getPaddingRight(),
							gridView.getPaddingBottom());
					pageGridView.setHorizontalSpacing(UiHelper.obtain().dipToPx(12));
					// The rows per page (pageSize / columnCount) and the column width are passed
					// in for the page's vertical spacing.
					pageGridView.setAutoVerticalSpacing(pageSize/columnCount, columnWidth);
					pageGridView.setOnItemClickListener(itemClickListener);
					pages.add(pageGridView);
					startIndex += pageSize;
				}
			} else if (totalPage < pages.size()) {
				// Surplus pages are removed from the end so that lower indices stay valid while
				// removing.
				for (int i = pages.size() - 1; i >= totalPage; i--)
					pages.remove(i);
			}

			pagerAdapter.notifyDataSetChanged();

		} else
			adapter.notifyDataSetChanged();

		// Only a result of 0 clears the update indicator; other results leave it showing.
		if (ret == 0)
			setUpdateIndicator(false);
	}

	AdapterView.OnItemClickListener itemClickListener = new WP7ItemClickListener(this);
}
