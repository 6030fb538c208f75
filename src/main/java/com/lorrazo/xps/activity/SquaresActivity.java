/*
 * Shows a channel's child items as square cells, either spread over swipeable pages of fixed-size
 * grids (modes 1 and 2) or in one non-scrolling grid (mode 3, focus square). onCreate reads the
 * mode from the "subUIType" parameter, inflates the layout and wires the optional pull-to-refresh,
 * header banner, search bar and ad. It then calls setupLayout before refreshContent, because
 * refreshContent relies on itemsPerPage, pageViews and pagerAdapter, which setupLayout sets.
 * onStart opens the data when needed, and dataDidFinish calls refreshContent again each time data
 * arrives, growing or trimming the page grids so each one shows one slice of the shared
 * squareAdapter.
 */
package com.lorrazo.xps.activity;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.adapter.XPagerAdapter;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xlib.ui.widget.XPullScrollView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;

public class SquaresActivity extends BaseActivity implements AdListener
{
    com.lorrazo.xps.bar.SearchBar		searchBar;
	protected com.lorrazo.xps.bar.BaseBar	headerBanner;
	
    /**
     * Holds every child item. In paged modes each page grid wraps it in an XSubAdapter limited to
     * one slice, and in focus mode the grid uses it directly.
     */
    protected com.lorrazo.xps.adapter.ItemAdapter	squareAdapter;
    PageIndicator					pageIndicator;
    XPagerAdapter					pagerAdapter;
    protected com.lorrazo.xps.base.GridLayoutHelper	gridLayoutInfo;
    /**
     * Stays null in focus mode. refreshContent never reaches it there because itemsPerPage stays
     * 0.
     */
    ArrayList<View> pageViews = null;
    /**
     * Zero means no paging (focus mode). In paged modes it is iconRow * columnCount, for example 3
     * * 3 = 9.
     */
    int itemsPerPage = 0;
    int unusedCount = 0;
    
    private AdBanner adBanner;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returns before any content view is set, so none of the views below exist in this case.
        if (null==getImpl() || null==getData())
            return;
        XPSChannel data = (XPSChannel)getData();
        
        int mode = 1;	// 1--normal style, 2--new style 2, 3--focus square
                
        XAttributeSet uiParam = data.uiParams;
        // The match is case-insensitive, and an absent or unrecognised subUIType keeps mode 1.
        if (null!=uiParam && uiParam.hasAttribute("subUIType"))
        {
        		String uiType = uiParam.getString("subUIType");
        		if ("Focus_Square".equalsIgnoreCase(uiType))
        			mode = 3;
        		else if ("Square_new_style_2".equalsIgnoreCase(uiType))
        			mode = 2;
        }
        
        // A non-zero mActivityLayoutId replaces both built-in layouts. setupLayout still looks up
        // pager or focus_grid by id, so that layout must contain the views the chosen mode needs.
        if (mActivityLayoutId!=0)
            setContentView(mActivityLayoutId);
	    else if (3==mode)
	        setContentView(R.layout.focus_squares);
	    else
	    	setContentView(R.layout.squares);
	    
        // The argument is true only in mode 2. The settings button is handled only when this call
        // does not return true and the mode is 1.
        if (true!=showNavbarByUiParams(2==mode))
        {
	        if (1==mode)
	        {
	        		View vSetting = findViewById(R.id.setting_button);
	        		if (null!=vSetting)
	        		{
	        			XPSService	svc = XPSService.getInstance();
	        			XUiSkin	uiCommon = svc.getConfig().getUiSkin("Global/CommonProperty");
	        			if (null!=uiCommon && uiCommon.hasAttribute("settingIcon"))
	        			{
	        				Drawable settingIcon = new BitmapDrawable(uiCommon.getBitmap("settingIcon"));
    	    				vSetting.setBackgroundDrawable(settingIcon);
	        			}
	        			// The click listener is set and the button made visible only if it ends up
	        			// with a background, either the skin icon set above or one from the
	        			// layout.
	        			Drawable d = vSetting.getBackground();
	        			if (null!=d)
	        			{
	        				vSetting.setOnClickListener(settingClickListener);
	        				vSetting.setVisibility(View.VISIBLE);
	        			}
	        		}
	        }
        }
		
		// setup pull down fresh
		View vPull = findViewById(R.id.pull_scroll);
		// Pull-to-refresh is wired only when the view really is an XPullScrollView and the
		// implementation can refresh its data.
		if (null!=vPull && vPull instanceof XPullScrollView && mImpl.canRefreshData())
		{
			XPullScrollView pull = (XPullScrollView) vPull;
			mPullHeader = pull.getHeader();
			pull.setOnRefreshListener(new SquaresRefreshListener(this));
		}
		
		// header banner support
		ViewStub vsBanner = (ViewStub) findViewById(R.id.banner_stub);
		View vBanner = null;
		if (null!=vsBanner)
		{
			// The stub's parent serves as the anchor for the created view, and the stub itself is
			// handed to attach.
			ViewGroup anchor = (ViewGroup) vsBanner.getParent();
			vBanner = mImpl.createView("banner", anchor);
		}
		if (null!=vBanner)
		{
			com.lorrazo.xps.bar.BarFactory.getInstance();
			headerBanner = com.lorrazo.xps.bar.BarFactory.createBar(vBanner);
			if (null!=headerBanner)
			{
				headerBanner.attach(getImpl(), vBanner, vsBanner);
				headerBanner.applySettings(uiParam, data.getSkin("HeaderViewProperty"));
			}
		}

		
    	XUiSkin pSquare = null;
    	XUiSkin uiSkin = data.getSkin();
    	if (null!=uiSkin)
    	{
			// SquareProperty is preferred and PageProperty is the fallback. Without a skin,
			// pSquare stays null and setupLayout skips all skin styling.
			if (uiSkin.hasAttribute("SquareProperty"))
				pSquare = uiSkin.getContainer("SquareProperty");
			else
				pSquare = uiSkin.getContainer("PageProperty");
		}

    	squareAdapter = new com.lorrazo.xps.adapter.ItemAdapter(this, uiParam, pSquare);
        // Uses the data's template when the implementation offers a "cell" layout, otherwise the
        // built-in square_cell layout.
        if (mImpl.isLayoutAvailable("cell"))
        		squareAdapter.setTemplate(data.uiTemplate, "cell");
        else
        		squareAdapter.setItemLayout(R.layout.square_cell);
        
        // set super search support
        	if (null!=uiParam)
        	{
        		int nBarId = uiParam.getInt("searchBar", 0);
        		// A search bar is built only for a positive id. The soft keyboard is then kept
        		// hidden when the window appears.
        		if (nBarId>0)
        		{
        			searchBar = new com.lorrazo.xps.bar.SearchBar();
        			searchBar.createView(getImpl(), uiParam.getInt("searchBar", 0));
        			XPSService	svc = XPSService.getInstance();
        			searchBar.applySettings(null, svc.getConfig().getUiSkin("Global/CommonProperty"));
        			
        			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        		}
        	}
        
	    // Must come before refreshContent, which divides by itemsPerPage and fills pageViews.
	    setupLayout(mode, uiParam, pSquare);
	    refreshContent();

		// The ad view is created once. onAdLoaded clears the listener after the first load.
		if (this.adBanner==null)
		{
			this.adBanner = getImpl().createAdView(data);
			if (adBanner!=null)
        			this.adBanner.setListener(this);
		}
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
        // On first start the data is opened with the update indicator on. Later starts go straight
        // to dataDidFinish(0), which refreshes the content and clears the indicator.
        if (!getData().isOpened())
	    {
			setUpdateIndicator(true);
			openData();
		}
	    else
	    		dataDidFinish(0);
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    		// Only dismissed here. Because adBanner stays non-null, no new ad view is created
    		// afterwards.
    		if (null!=adBanner)
    			adBanner.dismiss();
    }
    
	@Override
	public void dataDidFinish(int errorCode) 
	{
		refreshContent();
		// The content is refreshed even on error, but the update indicator is cleared only on
		// success.
		if (errorCode==0)
			setUpdateIndicator(false);
	}
    
    /**
     * Cells default to 66dp square, plus 14dp of height for a title unless hideChannelTitle is
     * set. For example, at 2 px per dp that gives 132 px wide and 160 px tall. A positive
     * iconLayout_values/itemWidth makes the cell square at that width and drops the title space.
     */
    final protected void setupLayout(int mode, XAttributeSet params, XUiSkin pSquare)
    {
        com.lorrazo.xps.base.GridLayoutHelper	gi = new com.lorrazo.xps.base.GridLayoutHelper();
        
		//default values 
        gi.cellWidth = UiHelper.obtain().dipToPx(66);
        gi.cellHeight = gi.cellWidth;
        // Replacing null lets the later lookups skip null checks. The replacement set also
        // receives width_add and height_add.
        if (null==params)
	    		params = new XAttributeSet(1);
        if (false==params.getBoolean("hideChannelTitle", false))
        		gi.cellHeight += (UiHelper.obtain().dipToPx(14));
        if (params.hasAttribute("iconLayout_values"))
        {
        		int iconWidth = params.getDipToPx(this, "iconLayout_values/itemWidth", 0);
        		if (iconWidth>0)
        		{
        			gi.cellWidth = iconWidth;
        			gi.cellHeight = iconWidth;
        		}
        }
        if (null!=pSquare)
        {
	    		XUiSkin iconEffect = pSquare.getContainer("iconEffect");
	    		if (null!=iconEffect)
	    		{
	    			// The shadow padding totals are written into params before applyItemLayout
	    			// receives them.
	    			Rect padding = iconEffect.getShadowSize();
	    			if (null!=padding)
	    			{
	    				params.setAttribute("width_add", padding.left + padding.right);
	    				params.setAttribute("height_add", padding.top + padding.bottom);
	    			}
	    		}
	    	}
        
        if (3!=mode)
    		{
    			ViewPager pager = (ViewPager) findViewById(R.id.pager);
    			pager.setVisibility(View.VISIBLE);
    			pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
    			if (null!=params)
    				pageIndicator.setType(params.getInt("pageControlType", 2));
    			
    			// The 3 x 3 grid is set before applyItemLayout, and itemsPerPage is read from gi
    			// afterwards, so any change applyItemLayout makes is counted.
    			gi.columnCount = 3;
    			gi.iconRow = 3;
    			gi.applyItemLayout(params, pager);
    			
    			squareAdapter.setItemSize(gi.cellWidth, gi.cellHeight);
    			// Only stretchMode 1 scales the items by the width scale.
    			if (1==params.getInt("stretchMode", 0))
        			squareAdapter.setItemScale(UiHelper.obtain().getWidthScale());
    			gridLayoutInfo = gi;
    			itemsPerPage = gi.iconRow * gi.columnCount;
    			
    			pagerAdapter = new XPagerAdapter();
    			pageViews = new ArrayList<View>(4);
    			pagerAdapter.setViews(pageViews);
    			pager.setAdapter(pagerAdapter);
    			pager.setOnPageChangeListener(new SquaresPageListener(this));
    			
    			if (null!=pSquare)
    			{
    				XUiSkin	pageBK = pSquare.getContainer("background");
    				if (null!=pageBK)
    				{
    					// The page background goes on the pager's parent, not on the pager itself.
    					View pager_area = (View) pager.getParent();
    					pageBK.setBackground(pager_area);
    				}
    				if (null!=pageIndicator)
    				{
    					XUiSkin	dot_normal = pSquare.getContainer("dotBackgroundNormal");
    					XUiSkin	dot_selected = pSquare.getContainer("dotBackgroundSelected");
    					pageIndicator.setDotBackground(dot_normal, dot_selected);
    				}
    			}
        }
    		else
    		{
    			XGridView grid = (XGridView) findViewById(R.id.focus_grid);
    			grid.setDisableScroll(true);
    			grid.setFocusable(false);
    			// apply margin
    			if (params.hasAttribute("focusGridMargin"))
    			{
    				grid.setPadding(grid.getPaddingLeft(), 
    					params.getDipToPx(this, "focusGridMargin", grid.getPaddingTop()), 
    					grid.getPaddingRight(), 
    					grid.getPaddingBottom());
    			}
    			
    			gi.applyItemLayout(params, grid);
    			grid.setColumnWidth(gi.cellWidth);
    			grid.setNumColumns(gi.columnCount);
    			grid.setHorizontalSpacing(gi.spacing);
    			// The spacing is in pixels and defaults to gi.spacing. A positive value is scaled
    			// for stretch modes 1 to 3, truncated to an int: 10 px * 1.5 becomes 15.
    			int vsp = params.getDipToPx(this, "iconsMargin", gi.spacing);
    			if (vsp>0)
    			{
    				int stretchMode = params.getInt("stretchMode", 0);
    				if (1==stretchMode || 2==stretchMode || 3==stretchMode)
    					vsp *= UiHelper.obtain().getHeightScale();
    			}
    			grid.setVerticalSpacing(vsp);
    			
    			// When forbidEnter is non-zero, the items cannot be clicked.
    			if (((XPSChannel)getData()).forbidEnter == 0)
    				grid.setOnItemClickListener(itemClickListener);
    			grid.setAdapter(squareAdapter);
    			
    			squareAdapter.setItemSize(gi.cellWidth, gi.cellHeight);
    			if (1==params.getInt("stretchMode", 0))
        			squareAdapter.setItemScale(UiHelper.obtain().getWidthScale());
        			
        			if (null!=pSquare)
        			{
        				XUiSkin	pageBK = pSquare.getContainer("background");
        				if (null!=pageBK)
        				{
        					// The background goes on the grid's grandparent.
        					View grid_area = (View) grid.getParent().getParent();
        					pageBK.setBackground(grid_area);
        				}
        			}
		}
    }
    
    private void refreshContent()
    {
    		XPSChannel	channel = (XPSChannel) getData();

		if (null!=headerBanner)
			headerBanner.bindData(channel.getBannerChannel());
		
		//refresh page views
		squareAdapter.setItems(channel.getChilds());
		
		// Focus mode has no pages. Returning here also avoids dividing by zero below.
		if (itemsPerPage<=0)
		{
			squareAdapter.notifyDataSetChanged();
			return;
		}
		
		// Rounds up: 20 items / 9 per page gives 2 with remainder 2, so 3 pages. With no items the
		// count is 0, every page is removed and the indicator is hidden.
		int countPage = channel.getChilds().size() / itemsPerPage;
		if ((channel.getChilds().size() % itemsPerPage) > 0)
			countPage++;

		// allocate new item views
		if (countPage>pageViews.size())
		{
			// New pages continue from the existing ones. With 1 page present and 3 needed, the
			// slices are [9,18) and [18,27).
			int offset = pageViews.size() * itemsPerPage;
			for (int i = countPage - pageViews.size(); i>0; i--)
			{
				XGridView grid = new XGridView(this);
				XSubAdapter sub = new XSubAdapter(squareAdapter);
				sub.subAdapter(offset, offset + itemsPerPage);
				
				grid.setVerticalScrollBarEnabled(false);
				grid.setHorizontalScrollBarEnabled(false);
				grid.setAdapter(sub);
				// A transparent selector and stretch mode 0 keep the cells at their computed size
				// and without highlight.
				grid.setSelector(new ColorDrawable(0));
				grid.setFadingEdgeLength(0);
				grid.setStretchMode(0);
				
				grid.setNumColumns(gridLayoutInfo.columnCount);
				grid.setColumnWidth(gridLayoutInfo.cellWidth);
				grid.setHorizontalSpacing(gridLayoutInfo.spacing);
				// Spaces the rows so that iconRow rows of height cellHeight fit the grid.
				grid.setAutoVerticalSpacing(gridLayoutInfo.iconRow, gridLayoutInfo.cellHeight);
				if (((XPSChannel)getData()).forbidEnter == 0)
					grid.setOnItemClickListener(itemClickListener);
				
				pageViews.add(grid);
				
				offset += itemsPerPage;
				UiHelper.obtain().setOverScrollMode(grid, View.OVER_SCROLL_NEVER);
			}
		}
		else if (countPage<pageViews.size())
		{
			// Removes from the end so the remaining indexes stay valid.
			for (int i = pageViews.size() - 1; i>=countPage; i--)
			{
				pageViews.remove(i);
			}
		}
		
		// Kept pages are notified too, because the items in their slices may have changed.
		for (View grid : pageViews)
		{
			XSubAdapter sub = (XSubAdapter) ((XGridView)grid).getAdapter();
			sub.notifyDataSetChanged();
		}
		
		pagerAdapter.notifyDataSetChanged();
		
		if (null!=pageIndicator)
		{
			// On every refresh with more than one page, the indicator is reset to the first dot.
			// INVISIBLE keeps its layout space.
			if (countPage>1)
			{
				pageIndicator.setVisibility(View.VISIBLE);
				pageIndicator.setCount(countPage);
				pageIndicator.setCurrent(0);
				pageIndicator.invalidate();
			}
			else
			{
				pageIndicator.setVisibility(View.INVISIBLE);
			}
		}
    }
    
    /**
     * Both listeners are built at field initialisation and receive this activity.
     */
    View.OnClickListener settingClickListener = new SquaresSettingClickListener(this);

    AdapterView.OnItemClickListener itemClickListener = new SquaresItemClickListener(this);

	/**
	 * Casts the source to AdBanner and shows it on this activity.
	 */
	@Override
	public final void onAdLoaded(AdSource source)
	{
		((AdBanner)source).show(this);
		// after success show banner, detach it.
		adBanner.setListener(null);
	}
}
