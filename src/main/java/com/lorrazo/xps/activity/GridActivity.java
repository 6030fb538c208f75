/*
 * Shows a channel's children in a grid. The grid can sit under a header banner and above a paging
 * button bar, inside one scroll container, and can have pull-to-refresh, a download-and-edit mode
 * for PDF channels, a weather banner in the nav bar and an ad view. onCreate builds the views and
 * sizes the cells from the channel's uiParams and skin. onStart either opens the data or replays
 * dataDidFinish, which fills the adapters and refreshes the header, page indicator and weather
 * banner. onButtonClick disables the indicator and requests the next page, and dataDidFinish or
 * dataDidFail enable it again. The static helpers decide, for one article, whether to start, open,
 * remove, cancel or restart a book download.
 */
package com.lorrazo.xps.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.weather.WeatherDataProcess;
import com.lorrazo.weather.WeatherViewBinder;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xlib.ui.widget.XPullLinearLayout;
import com.lorrazo.xlib.ui.widget.XPullScrollView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.GridDownloadAdapter;
import com.lorrazo.xps.adapter.ItemAdapter;
import com.lorrazo.xps.bar.BarFactory;
import com.lorrazo.xps.bar.BaseBar;
import com.lorrazo.xps.bar.ButtonBar;
import com.lorrazo.xps.bar.ButtonCallback;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.GridLayoutHelper;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AdListener so onAdLoaded can show the banner once it arrives, and ButtonCallback so
 * the page indicator bar can request the next page.
 */
public class GridActivity extends BaseActivity implements AdListener, ButtonCallback
{  
    
    /**
     * Main grid. When a header banner or page indicator exists, it is moved into the header's
     * container and its own scrolling is turned off, so the outer scroll view scrolls header, grid
     * and indicator together.
     */
    XGridView gridView;      
      
    ItemAdapter adapter;
    /**
     * Set only in the customForZHZJ layout, where it feeds a second four-column grid placed before
     * the main grid with the first eight children.
     */
    protected ItemAdapter subAdapter;
    
    /**
     * Built by BarFactory from the "banner" view; it stays null when no view is created or the
     * factory returns no bar.
     */
    BaseBar headerBar;        
      
    /**
     * Exists only when the channel's supportPages is above 0. It is made unclickable while a page
     * loads and clickable again when loading succeeds or fails.
     */
    protected ButtonBar pageIndicator; 
    
    /**
     * True once the grid sits in the header's container; the page background then goes on the
     * grid's grandparent instead of its parent.
     */
    boolean inScrollView = false;
    
    /**
     * Created only when there is a nav bar and the configured app id matches YOUR_APP_ID.
     * dataDidFinish uses it to refresh and redraw the banner in the nav bar's extra container.
     */
    WeatherDataProcess adBanner;
    /**
     * Created at most once per activity instance by getImpl().createAdView; onPause dismisses it.
     */
    private AdBanner adManager;
    
    /** Downloads, opens, cancels or removes the book linked by a PDF article */
    static void handlePdfArticle(GridActivity activity, XPSArticle article)
    {
        // A null article does nothing. The branch depends on whether a book for the link already
        // exists and on its download flag: no book starts a new download, flag 1 opens or removes
        // the book, and any other flag cancels or restarts it.
        if (article != null)
        {
            XPSBook exists = XPSBook.isExists(article.link);
            if (exists == null)
            {
                // A new book whose parent id is negative is filed under parent id 1.
                XPSBook book = new XPSBook();
                book.title = article.title;
                book.setUrl(article.link);
                if (book.getParentId() < 0)
                    book.setParentId(1);
                // The format is the link's text from its last dot, dot included, so
                // ".../guide.epub" gives ".epub". A link with no dot after index 0 falls back to
                // ".pdf".
                int dot = article.link.lastIndexOf('.');
                if (dot > 0)
                    book.format = article.link.substring(dot);
                else
                    book.format = ".pdf";
                book.isZiped = ".epub".equals(book.format); // an EPUB is read unzipped
                ((GridDownloadAdapter)activity.adapter).bindDownload(article, book);
                book.download(false);
                activity.showToast(activity.getResources().getString(R.string.download_started));
                activity.adapter.notifyDataSetChanged();
            }
            else if (1 == exists.getDownloadFlag())
            {
                // With flag 1, edit mode deletes the book; otherwise XPSDataIntent opens it.
                if (activity.adapter.isEditMode())
                {
                    exists.remove();
                    activity.adapter.notifyDataSetChanged();
                }
                else
                    new XPSDataIntent(activity, exists).launch(activity);
            }
            else
            {
                // A task with progress above zero is cancelled. With no task at all, the book is
                // downloaded again with true. A task still at zero progress is left alone.
                XPSDownloadable downloadable = findDownloadable(exists);
                if (downloadable != null && downloadable.getDownloadProgress() > 0)
                {
                    XPSDownloader.getInstance().removeTask(downloadable);
                    activity.showToast(activity.getResources().getString(R.string.download_cancelled));
                    activity.adapter.notifyDataSetChanged();
                }
                else if (downloadable == null)
                {
                    exists.download(true);
                    activity.showToast(activity.getResources().getString(R.string.download_started));
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Does nothing unless getImpl() is non-null. The header and page indicator are placed before
     * sizing because the inScrollView and parent values set there decide where the page background
     * and the customForZHZJ grid go.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getImpl() != null)
        {
            setContentView(R.layout.activity_grid);  
            showNavbarByUiParams(true);  
      
            // getData() must hold an XPSChannel; its uiParams, skin and supportPages drive the
            // choices below.
            XPSChannel channel = (XPSChannel)getData();   
                  
            gridView = (XGridView)findViewById(R.id.grid_view); 
            
            XUiSkin skin = channel.getSkin();
            if (skin != null)
                skin = skin.getContainer("PageProperty");
    
            // The null check keeps an existing indicator from being built twice.
            if (channel.supportPages > 0 && pageIndicator == null)
            {
                pageIndicator = new ButtonBar();
                pageIndicator.createView(getImpl(), this);
                pageIndicator.setCountText(channel.supportPages);
            }
            
            ViewStub stub = (ViewStub)findViewById(R.id.header_stub);
            
            ViewGroup parent = null;
            View view = null;
            // The banner view is created into the stub's parent; without the stub there is no
            // header view.
            if (stub != null)
            {
                parent = (ViewGroup)stub.getParent();
                view = mImpl.createView("banner", parent);
            }
            // With a header or an indicator, the grid leaves its own parent and is appended to the
            // stub's parent with wrap-content height, so the surrounding scroll view does the
            // scrolling.
            if (view != null || pageIndicator != null)
            {
                if (view != null)
                {
                    BarFactory bf = BarFactory.getInstance();
                    headerBar = bf.createBar(view);
                    if (headerBar != null)
                    {
                        headerBar.attach(getImpl(), view, stub);
                        headerBar.applySettings(channel.uiParams, channel.getSkin("HeaderViewProperty"));
                    }
                }
                
                ViewGroup parentLayout = (ViewGroup)gridView.getParent();
                // removeViewInLayout detaches the grid without requesting a layout, because the
                // grid is added again at once.
                parentLayout.removeViewInLayout(gridView);
                parent.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                gridView.setDisableScroll(true);
                
                if (view != null)
                {
                    // Making the header focusable lets the requestFocus call in dataDidFinish take
                    // effect.
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }
                
                // The container holding the stub's parent is made visible here.
                View headerScrollView = (View)parent.getParent();
                headerScrollView.setVisibility(View.VISIBLE);
                inScrollView = true;
                
                // The indicator is appended after the grid, so it appears below the last row.
                if (pageIndicator != null)
                {
                    parent.addView(pageIndicator.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                
                // Pull-to-refresh is wired only when the scroll container is an XPullScrollView
                // and the implementation allows refreshing.
                if (parent.getParent() instanceof XPullScrollView && mImpl.canRefreshData())
                {
                    XPullScrollView pullView = (XPullScrollView)parent.getParent();
                    mPullHeader = pullView.getHeader();
                    pullView.setOnRefreshListener(new GridPullRefreshListener(this));
                }
            }
            else if (mImpl.canRefreshData())
            {
                XPullLinearLayout pullLayout = new XPullLinearLayout(this);
                ViewGroup parentLayout = (ViewGroup)gridView.getParent();
                int index = parentLayout.indexOfChild(gridView);
                parentLayout.removeViewInLayout(gridView);
                parentLayout.addView(pullLayout, index, gridView.getLayoutParams());
                pullLayout.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));    
                pullLayout.createPullRefresh();
                mPullHeader = pullLayout.getHeader();
                pullLayout.setOnRefreshListener(new GridPullRefreshListener(this));
            }
      
            // Custom_for_pdf selects the download adapter with edit support and an edit button on
            // the nav bar; any other subUIType gives a plain ItemAdapter with icon effects. Both
            // use the "cell" template when available, else a built-in cell layout.
            if (channel.uiParams != null
                    && "Custom_for_pdf".equals(channel.uiParams.getString("subUIType")))
            {
                adapter = new GridDownloadAdapter(this, channel.uiParams, skin, gridView);
                if (mImpl.isLayoutAvailable("cell"))
                    adapter.setTemplate(channel.uiTemplate, "cell");
                else
                    adapter.setItemLayout(R.layout.grid_pdf_cell);
                adapter.setItemBinder(new GridItemBinder(this));
                adapter.enableEdit(new GridNoOpClickListener(this));
                getNavBar().setBackListener(null);
                getNavBar().setRightButton(null, R.drawable.nav_edit);
                getNavBar().setRightButtonListener(new GridEditModeClickListener(this));
            }
            else
            {
                adapter = new ItemAdapter(this, channel.uiParams, skin);
                if (mImpl.isLayoutAvailable("cell"))
                    adapter.setTemplate(channel.uiTemplate, "cell");
                else
                    adapter.setItemLayout(R.layout.grid_cell);
                adapter.enableIconEffect();
            }
	        adapter.setBackgroundRes(R.drawable.item_background);
	        adapter.clearTypeState().setPlaceholderIcon(2);

	        gridView.setAdapter(adapter);
	        // Item clicks are wired only when forbidEnter is 0.
	        if (channel.forbidEnter == 0)
	            gridView.setOnItemClickListener(itemClickListener);
	        
	        XAttributeSet param = channel.uiParams;
	        // Sizing runs only when both uiParams and skin exist; otherwise no column count, width
	        // or spacing is set here.
	        if (param != null && skin != null)
	        {      
                GridLayoutHelper helper = new GridLayoutHelper();
                helper.columnCount = 2;
                boolean computed = false;
                
                // The icon effect's shadow insets are written into the channel's own uiParams as
                // width_add and height_add, so the sizing below adds them to the cell size.
                XUiSkin iconEffect = skin.getContainer("iconEffect");
                if (iconEffect != null)
                {
                    Rect padding = iconEffect.getShadowSize();
                    if (padding != null)
                    {
                        param.setAttribute("width_add", padding.left + padding.right);
                        param.setAttribute("height_add", padding.top + padding.bottom);
                    }
                }
                
                if (param != null)
                {
                    // Explicit sizing applies only when itemWidth converts to a positive pixel
                    // width; otherwise computed stays false and applyGridSize is used.
                    helper.cellWidth = UiHelper.obtain().dipToPx(param.getInt("itemWidth"));
                    if (helper.cellWidth > 0)
                    {
                        helper.cellHeight = UiHelper.obtain().dipToPx(param.getInt("itemHeight"));
                        // A missing or non-positive itemHeight gives square cells.
                        if (helper.cellHeight <= 0)
                            helper.cellHeight = helper.cellWidth;
                            
                        // stretchMode defaults to 1, which scales the cell by the width scale.
                        // Mode 4 multiplies the column count by the height scale, and other values
                        // change neither.
                        int stretchMode = param.getInt("stretchMode", 1);
                        
                        int temp = param.getInt("height_add");
                        if (temp > 0)
                            helper.cellHeight += temp;
                        int cellWidthAdd = param.getInt("width_add"); 
                        if (cellWidthAdd > 0)
                            helper.cellWidth += cellWidthAdd;
                        
                        helper.columnCount = param.getInt("itemCountPerRow", helper.columnCount);
                        
                        if (4 == stretchMode)
                            helper.columnCount *= UiHelper.obtain().getHeightScale();
                        
                        // Each column gets an equal share of the full screen width, e.g. 720 px
                        // over 3 columns gives 240.
                        int columnWidth = XDevice.getInstance().getScreenWidth() / helper.columnCount;
                        if (1 == stretchMode)
                        {
                            helper.cellWidth = (int)Math.rint(UiHelper.obtain().getWidthScale() * helper.cellWidth);
                            if (helper.cellHeight != 0)
                                helper.cellHeight = (int)Math.rint(UiHelper.obtain().getWidthScale() * helper.cellHeight);
                        }
            
                        helper.spacing = 0;
                        // A cell wider than its column shrinks to the column width, and its height
                        // is scaled by the same ratio. With several columns and a shadow inset,
                        // the inset may overlap neighbours through negative spacing. Example:
                        // screen 720, 3 columns, cell 260 with width_add 10 gives TempWidth 10,
                        // column width 250 and spacing -10. The spacing then becomes -10*3/2 =
                        // -15, and the cell becomes 250 wide with its height scaled by 250/260.
                        if (helper.cellWidth > columnWidth)
                        {
                            if (helper.columnCount > 1 && cellWidthAdd > 0)
                            {
                                helper.spacing = -cellWidthAdd;
                                int TempWidth = helper.cellWidth-cellWidthAdd-columnWidth;
                                if(TempWidth>0)
                                {
                                	columnWidth = helper.cellWidth-TempWidth;
                                }
                                else
                                {
                                	columnWidth = helper.cellWidth;
                                    helper.spacing -= TempWidth;
                                }
                                
                                if (helper.spacing != 0)
                                    helper.spacing = helper.spacing * helper.columnCount / (helper.columnCount - 1);
                                
                            }
                            helper.cellHeight = (int)Math.rint(1.0 * helper.cellHeight * columnWidth / helper.cellWidth);
                            helper.cellWidth = columnWidth;
                        }
                        else if (helper.cellWidth < columnWidth)
                        {
                        	// A narrower cell spreads the spare width over columnCount+1 gaps,
                        	// e.g. screen 720, 3 columns, cell 200 gives (240-200)*3/4 = 30.
                        	helper.spacing = (columnWidth - helper.cellWidth)
                                    * helper.columnCount / (helper.columnCount + 1);
                            
                        }
                        // leftover is the width not used by cells and gaps: 720-600-120 = 0 in the
                        // example above, while cell 201 gives spacing 29 and leftover 720-603-116
                        // = 1. Negative spacing leaves leftover unchanged.
                        if(helper.spacing>=0)
                        	helper.leftover = XDevice.getInstance().getScreenWidth()-helper.cellWidth*helper.columnCount
                        	-helper.spacing*(helper.columnCount+1);
                        
                        computed = true;
                    }
                }
                // Without an explicit item width, GridLayoutHelper.applyGridSize sets the helper's
                // values from uiParams.
                if (!computed)
                    helper.applyGridSize(param);            
                
                // The same spacing is used in both directions, and the adapter gets the final cell
                // size so item views match the column width.
                gridView.setNumColumns(helper.columnCount);
                gridView.setColumnWidth(helper.cellWidth);
                gridView.setVerticalSpacing(helper.spacing);
                gridView.setHorizontalSpacing(helper.spacing);
                adapter.setItemSize(helper.cellWidth, helper.cellHeight);
                
                // Top padding is raised to the spacing when the spacing is larger, and bottom
                // padding is raised to match it. Left padding equals a positive spacing, right
                // padding is 0, and a leftover above 1 px adds half of itself on the left, e.g.
                // leftover 3 adds 1.
                int paddingBottom = gridView.getPaddingBottom();
                int paddingTop = gridView.getPaddingTop();
                if (helper.spacing > paddingTop)
                {
                    paddingTop = helper.spacing;
                    if (paddingBottom < paddingTop)
                        paddingBottom = paddingTop;
                }
                int paddingLeft = 0;
                if (helper.spacing > 0)
                {
                    paddingLeft = helper.spacing;
                }
                if(helper.leftover>1)
                	gridView.setPadding(paddingLeft+helper.leftover/2, paddingTop, 0, paddingBottom);
                else
                gridView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
                
                if (skin != null)
                {
                    XUiSkin background = skin.getContainer("pageBackground");
                    if (background != null)
                    {
                        if (inScrollView)
                            background.setBackground((View)gridView.getParent().getParent());
                        else
                            background.setBackground((View)gridView.getParent());
                    }
                }
            }
	        
	        // The weather banner is set up only when there is a nav bar and the service config's
	        // app id equals YOUR_APP_ID, ignoring case; the nav bar also switches to a custom
	        // background.
	        if (getImpl().hasNavbar() && XPSService.getInstance().getConfig().getAppId().equalsIgnoreCase("YOUR_APP_ID"))
	        {
	            adBanner = new WeatherDataProcess(this, "101281202");
	            getNavBar().setCustomBackground(R.drawable.nav_custom_background);
	        }
	        
	        // customForZHZJ adds a second, non-scrolling four-column grid with default helper
	        // sizes and a white background. It is inserted into parent, the header container found
	        // above, just before the main grid.
	        if (channel.uiParams != null && channel.uiParams.getBoolean("customForZHZJ", false))
	        {
	            GridLayoutHelper helper = new GridLayoutHelper();
	            helper.columnCount = 4;
	            helper.applyGridSize(new XAttributeSet(1));
	            // This local gridView shadows the field; this.gridView below still means the main
	            // grid.
	            XGridView gridView = new XGridView(this);		   
                gridView.setBackgroundColor(Color.WHITE);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setHorizontalScrollBarEnabled(false);	                  
                gridView.setSelector(new ColorDrawable(0));
                gridView.setFadingEdgeLength(0);	                 
                gridView.setStretchMode(GridView.NO_STRETCH);
                gridView.setNumColumns(helper.columnCount);
                gridView.setColumnWidth(helper.cellWidth);
                gridView.setHorizontalSpacing(helper.spacing);
                gridView.setVerticalSpacing(helper.spacing);	                  
                gridView.setOnItemClickListener(itemClickListener);
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parent.addView(gridView, parent.indexOfChild(this.gridView), params);
                
                gridView.setDisableScroll(true);
                
                // The sides get half the spacing and the top and bottom the full spacing. The 5 dp
                // margins on left, top and right are set on the same params object passed to
                // addView.
                int padding = helper.spacing / 2;
                gridView.setPadding(padding, padding * 2, padding, padding * 2);
                
                padding = UiHelper.obtain().dipToPx(5);
                params.setMargins(padding, padding, padding, 0);
                
                subAdapter = new ItemAdapter(this, channel.uiParams, channel.getSkin());
                subAdapter.setItemLayout(R.layout.grid_sub_cell);
                subAdapter.setBackgroundRes(R.drawable.item_background);
                // Sub cells are 15 dp taller than the helper's cell height.
                subAdapter.setItemSize(helper.cellWidth, helper.cellHeight + UiHelper.obtain().dipToPx(15));
                subAdapter.clearTypeState().setPlaceholderIcon(2);
                gridView.setAdapter(subAdapter);
	        }
	        
		    // The ad view is created only once, and this activity stays its listener until
		    // onAdLoaded runs.
		    if (adManager == null)
		    {
		        adManager = getImpl().createAdView(channel);
		        if (adManager != null)
		            adManager.setListener((AdListener)this);
		    }
        }
    }       
    
    /**
     * On the first start the channel is opened with the busy indicator shown. Once the data is
     * open, later starts call dataDidFinish(0), which binds the current children again without
     * loading.
     */
    @Override    
    protected void onStart()    
    {        
        super.onStart();           
        if (!getData().isOpened())            
        {                    
            setUpdateIndicator(true);                 
            openData();            
        }            
        else            
            dataDidFinish(0);    
        
    }     
    
    @Override    
    protected void onPause()    
    {        
        super.onPause();   
        if (adManager != null)
            adManager.dismiss();
        
    }
    
    /**
     * Binds the header, grids, page indicator and weather banner to the channel's current
     * children; it runs after loads and also directly from onStart.
     */
    @Override        
    public void dataDidFinish(int error)        
    {                                                                                     
        XPSChannel channel = (XPSChannel)getData();            
        if (headerBar != null)
        {
            headerBar.bindData(channel.getBannerChannel());
            headerBar.getView().requestFocus();
        }
        
        // With the sub-grid, the first 8 children go to it and the rest to the main grid, so 11
        // children split 8 and 3. With fewer than 8, all go to the sub-grid and the main grid gets
        // null.
        if (subAdapter != null)
        {
            List<? extends IXData> childs = channel.getChilds();  
            if (childs.size() >= 8)
            {
                subAdapter.setItems(childs.subList(0, 8));
                adapter.setItems(childs.subList(8, childs.size()));
            }
            else
            {
                subAdapter.setItems(childs);
                adapter.setItems(null);
            }
            subAdapter.notifyDataSetChanged();
        }
        else
            adapter.setItems(channel.getChilds());  
        
	    adapter.notifyDataSetChanged();  
	    
	    // A non-zero error leaves both the update indicator and the page indicator's clickable
	    // state unchanged here.
	    if (error == 0)
	        setUpdateIndicator(false);  
	    
	    if (error == 0 && pageIndicator != null)
	    {
	        pageIndicator.setClickableState(true);
	        // When fewer children are loaded than supportPages times the current page, the
	        // indicator text is reset; otherwise it shows supportPages again. Example: 20 per page
	        // on page 2 with 35 children gives 40 > 35.
	        if (channel.supportPages * channel.getUpdatePage() > channel.getChilds().size())
	        {
	            pageIndicator.resetText();
	        }
	        else
	            pageIndicator.setCountText(channel.supportPages);
	    }
	    
	    if (adBanner != null)
	    {
	        // On success, if adBanner.needUpdate() is true, the weather data becomes the channel's
	        // data process and an update starts with this activity as callback, with the indicator
	        // shown.
	        if (error == 0 && adBanner.needUpdate())
	        {
	            setUpdateIndicator(true);
	            getData().setDataProcess(adBanner);
	            XPSService.getInstance().updateData(getData(), this);
	        }
	        
	        FrameLayout bannerContainer = getNavBar().getExtraContainer();
	        // A new banner view is created on every call, but the click listener is attached only
	        // when the container was empty beforehand.
	        boolean initial = bannerContainer.getChildCount() <= 0;
	        WeatherViewBinder binder = new WeatherViewBinder(adBanner);
	        View bannerView = binder.createView(this, bannerContainer);
	        if (initial)
	            bannerView.setOnClickListener(new GridWeatherClickListener(this));
	    }
    }     
    
    /**
     * Makes the page indicator clickable again after onButtonClick disabled it, so another page
     * request can be made.
     */
    @Override        
    public void dataDidFail(XException e)        
    {                
        super.dataDidFail(e);
        if (pageIndicator != null)
            pageIndicator.setClickableState(true);
    }    
    
    /**
     * Does nothing while the nav bar reports busy. Otherwise it requests the page after
     * getUpdatePage() and blocks further clicks until a successful dataDidFinish or a dataDidFail.
     */
    @Override   
    public final void onButtonClick()    
    {        
        if (!getNavBar().isBusy())        
        {            
            pageIndicator.setClickableState(false);        
            setUpdateIndicator(true);            
            openData(((XPSChannel)getData()).getUpdatePage() + 1);     
        }     
        
    }
    
    /** adpter点击监听事件 */
    private AdapterView.OnItemClickListener itemClickListener = new GridItemClickListener(this);
    
    View.OnClickListener clickListener = new GridTagClickListener(this);
    
    /**
     * Shows the loaded banner and clears adManager's listener, so this activity receives no
     * further load callbacks from it.
     */
    @Override
    public final void onAdLoaded(AdSource adSource)    
    {        
        ((AdBanner)adSource).show(this);   
        adManager.setListener(null);
    }
    
    /**
     * Returns the first downloader task whose isEqualObject matches the book, or null. It loops
     * over a copy of the task list, so changes to the downloader's list during the loop don't
     * affect it.
     */
    static XPSDownloadable findDownloadable(XPSBook book)
    {
        List<XPSDownloadable> tasks = new ArrayList<XPSDownloadable>(XPSDownloader.getInstance().getTasks());
        for (XPSDownloadable task : tasks)
        {
            if (task.isEqualObject(book))
                return task;
        }
        
        return null;
    }
}
