/*
 * Shows a channel's children in a list. onCreate picks the adapter, header bars, paging footer,
 * search bar and nav-bar right button from the channel's uiType, sourceType, area, contentType,
 * uiParams and extProps. onStart opens the data when it is not yet opened, or else calls
 * dataDidFinish directly; dataDidFinish rebinds the adapter through updateList. The activity is
 * also the listener for the search bar, the footer button, the share provider retry, the filter
 * context menu and the ad banner. Channels with sourceType 12 and area 6 are wrapped in an
 * XPSBookcase whose searches feed the list.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareCallback;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareProvider;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XPullListView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ArticleListAdapter;
import com.lorrazo.xps.adapter.CellRenderer;
import com.lorrazo.xps.adapter.ChannelListAdapter;
import com.lorrazo.xps.adapter.ColumnCell;
import com.lorrazo.xps.adapter.ListDownloadAdapter;
import com.lorrazo.xps.bar.BarCallback;
import com.lorrazo.xps.bar.BaseBar;
import com.lorrazo.xps.bar.ButtonBar;
import com.lorrazo.xps.bar.ButtonCallback;
import com.lorrazo.xps.bar.ChannelHeaderBar;
import com.lorrazo.xps.bar.FocusBanner;
import com.lorrazo.xps.bar.SearchBar;
import com.lorrazo.xps.bar.SelectionMenu;
import com.lorrazo.xps.bar.TitleBar;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

//显示列表视图
public class ListActivity extends BaseActivity implements AdListener, ShareCallback, BarCallback, ButtonCallback
{
	protected ListView listView; // 当前频道的视图控件
	protected CellRenderer adapter; // 频道配置的UI数据适配器
	protected SearchBar searchBar; // 搜索条UI接口
	protected ButtonBar footerBar; // 列表底部按钮实现
	protected BaseBar headerBar; // 列表头部UI
	protected BaseBar bannerBar; // 顶部可配置内容
	
	/**
	 * Created only when extProps define a "filter"; it then drives both list filtering and the
	 * nav-bar context menu.
	 */
	private SelectionMenu filterBar;
	private AdBanner adBanner;
	/**
	 * Set by onCreate when it wraps the channel itself, or once any bookcase search starts. It
	 * stops dataDidFinish from launching its automatic bookcase search.
	 */
	private boolean searchStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if(getImpl() == null) return;
		
		setContentView(R.layout.listActivity);
		XPSChannel parent = (XPSChannel)getData();
		if(parent == null){
			XLog.getLog().error("ListActivity onCreate error: no channel data!");
			finish();
			return;
		}
		
		// 书库搜索频道：把频道作为父对象，创建一个搜索对象，作为Activity新的依赖数据
		if(12 == parent.sourceType && 6 == parent.area && !(parent instanceof XPSBookcase)){
			searchStarted = true;
			parent = new XPSBookcase(parent);
			setData(parent);
		}

		XAttributeSet uiParams = parent.uiParams;
		// The nav bar is shown for non-home data, for data without uiParams, or when
		// showNavgationBar is true.
		if(!getImpl().isHomeData() || uiParams == null || uiParams.getBoolean("showNavgationBar", false))
			showNavbar();
		
		if(17 == parent.sourceType){ // 微博频道：根据weiboType设置链接
			// The link is prefixed only when uiParams has at least two entries and weiboType is 0
			// or 1; other values leave link unchanged. dataDidFail later passes this link to
			// ShareManager.newHandlerByName.
			if(uiParams != null && uiParams.size() >= 2){
				int weiboType = uiParams.getInt("weiboType", 0); //0为新浪，1为腾讯
				if(weiboType == 0){
					parent.link = "sina:" + uiParams.getString("weiboId"); 
				}                 
				else if(1 == weiboType){
					parent.link = "tencent:" + uiParams.getString("weiboId");
				}
			}
		}
		
		// getData() is read again because the bookcase wrapper above may have replaced the data.
		XPSChannel channel = (XPSChannel)getData();
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(null);
		
		// Pull-to-refresh needs an XPullListView, a refreshable implementation and a channel that
		// is not editable.
		if(listView instanceof XPullListView && mImpl.canRefreshData() && !channel.canEdit()){
			XPullListView pullLv = (XPullListView) listView;
			pullLv.createPullRefresh();
			mPullHeader = pullLv.getHeader();
			pullLv.setOnRefreshListener(new ListRefreshListener(this));
		}
		
		// 添加搜索条
		if(channel.uiParams != null && channel.uiParams.getInt("searchBar", 0) > 0){
			
			// The search bar mode comes from uiParams. Bookcase search channels without that
			// setting get mode 2.
			addSearchBar(channel.uiParams.getInt("searchBar", 0));
		}
		else if(12 == channel.sourceType && 6 == channel.area){
			
			addSearchBar(2);
		}

		// supportPages is used as the page size. The footer button loads the next page, and
		// updateList sets its text.
		if(channel.supportPages > 0 && footerBar == null){
			int itemCount = channel.supportPages;
			footerBar = new ButtonBar();
			View footerView = footerBar.createView(getImpl(), this);
			listView.addFooterView(footerView);
			footerBar.setCountText(itemCount);
		}
		
		View bannerView = mImpl.createView("banner", listView);
		if(bannerView != null){
			
			Object bannerType = bannerView.getTag();
			String bannerTypeStr = (bannerType != null) ? bannerType.toString() : null;
			// Only a tag of FocusNewsBar (any case) creates a banner bar; any other banner view is
			// added as a plain header.
			if(bannerTypeStr != null && "FocusNewsBar".equalsIgnoreCase(bannerTypeStr)) {
				bannerBar = new FocusBanner();
			}
			
			if(bannerBar != null) {
				bannerBar.attach(getImpl(), bannerView, listView);
			}
			
			listView.addHeaderView(bannerView);
			if(bannerBar != null) {
				bannerBar.applySettings(channel.uiParams, channel.getSkin("HeaderViewProperty"));
			}
		}
		
		adapter = null;
		XAttributeSet listParams = channel.uiParams;
		XUiSkin skin = channel.getSkin();
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// 创建UI列表构造器
		if(1 == channel.uiType){
			
			// 子类型
			String subUiType = null;
			if(listParams != null && listParams.hasAttribute("subUIType")){
				subUiType = listParams.getString("subUIType");
				if(subUiType != null && subUiType.length() <= 0)
					subUiType = null;
			}

			// Data id 18 is rendered with the demo cell layout; onStart also skips openData for
			// it.
			if(18 == channel.getDataId()){
			
				adapter = new CellRenderer(this, channel.uiParams, skin);
				adapter.setItemLayout(R.layout.demoCell);
				listView.setAdapter(adapter);
				
			} else if(subUiType != null && subUiType.equalsIgnoreCase("download") 
					|| 12 == channel.sourceType && 5 == channel.area){
				
				XUiSkin listSkin = null;
				if(skin != null)
					listSkin = skin.getContainer("ListProperty");
				
				adapter = new ListDownloadAdapter(this, listParams, listSkin, listView);
				listView.setAdapter(adapter);
				
			} else if(8 == channel.contentType) {
				
				// contentType 8 replaces any FocusBanner with a ChannelHeaderBar on the same
				// banner view. skin is nulled below so the list-skin block later leaves this
				// list's divider and background alone.
				ChannelHeaderBar ctitleBar = new ChannelHeaderBar();
				bannerBar = ctitleBar;
				ctitleBar.attach(getImpl(), bannerView, listView);
				XUiSkin listSkin = (skin != null) ? skin.getContainer("ListProperty") : null;
				adapter = new ArticleListAdapter(this, listParams, listSkin, listView);
				listView.setAdapter(adapter);
				listView.setDivider(getResources().getDrawable(R.drawable.articleDivider));
				listView.setBackgroundColor(Color.rgb(249, 249, 249));
				skin = null;
				
			} else {
				// Without a "cell" layout, ChannelListAdapter is used with CellProperty, and the
				// arrow settings are copied from ListProperty into it. A non-null cellSkin implies
				// skin is non-null.
				if(!mImpl.isLayoutAvailable("cell")){
					XUiSkin cellSkin = (skin != null) ? skin.getContainer("CellProperty") : null;
					if (cellSkin != null && skin.hasAttribute("ListProperty/arrowColor")){
						cellSkin.setAttribute("arrowColor", skin.getString("ListProperty/arrowColor"));
					}
					if (cellSkin != null &&  skin.hasAttribute("ListProperty/arrowColorOrImage")){
						cellSkin.setAttribute("arrowColorOrImage", skin.getContainer("ListProperty/arrowColorOrImage").getData());
					}
					
					adapter = new ChannelListAdapter(this, channel.uiParams, cellSkin);
					
				} else {
					// With a "cell" layout, CellRenderer uses the cell template, styled by
					// CellProperty or else ListProperty.
					XUiSkin cellSkin = (skin != null) ? skin.getContainer("CellProperty") : null;
					if(cellSkin == null)
						cellSkin = (skin != null) ? skin.getContainer("ListProperty") : null;
					adapter = new CellRenderer(this, channel.uiParams, cellSkin);
					adapter.setTemplate(channel.uiTemplate, "cell");
				}
				
				listView.setAdapter(adapter);
			}
			
		}else if(22 == channel.uiType){
			
			// uiType 22 adds a TitleBar header and a ColumnCell adapter. Here the template is set
			// only when no "cell" layout is available.
			TitleBar titleBar = new TitleBar();
			titleBar.createView(getImpl(), listView);
			headerBar = titleBar;
			listView.addHeaderView(headerBar.getView());
			titleBar.applySettings(channel.uiParams, channel.getSkin());
			adapter = new ColumnCell(this, channel.uiParams, skin);
			if(!mImpl.isLayoutAvailable("cell")){
				adapter.setTemplate(channel.uiTemplate, "cell");
			}
			listView.setAdapter(adapter);
		}

		// 如果配置了左右边距，使用Padding方式设置
		if(listParams != null){
			int pixel = 0;
			// The margin is given in dp and becomes equal left and right padding, while top and
			// bottom padding are kept. For example, 8 dp becomes 8 × density px on each side.
			if((pixel = listParams.getInt("listLeftRightMargin")) > 0){
				pixel = UiHelper.obtain().dipToPx(pixel);
				listView.setPadding(pixel, listView.getPaddingTop(), pixel, listView.getPaddingBottom());
			}
		}
		
		// From here on, skin refers to the ListProperty container when one exists.
		if(skin != null && skin.hasAttribute("ListProperty")){
			skin = skin.getContainer("ListProperty");
		}
		if(skin != null){
			XUiSkin bgSkin = skin.getContainer("listBackground");
			if(bgSkin != null){
				bgSkin.setBackground(listView);
			}
			
			// Dividers are off by default. A 1-pixel colored divider comes back only with
			// separatorLineColor; a separatorLine container is handed to the adapter instead.
			listView.setDividerHeight(0);
			if(listParams == null || listParams.getInt("hideSeparatorLine", 0) == 0){
				XUiSkin dividerSkin = skin.getContainer("separatorLine");
				if(dividerSkin == null){
					if(skin.hasAttribute("separatorLineColor")){
						listView.setDivider(new ColorDrawable(skin.getColor("separatorLineColor")));
						listView.setDividerHeight(1);
					}
					
				} else {
					adapter.applySkin(dividerSkin);
				}
			}
		}
		
		// A non-zero forbidEnter leaves list items without a click handler.
		if(parent.forbidEnter == 0){
			ListItemClickListener listener = new ListItemClickListener(this);
			listView.setOnItemClickListener(listener);
		}
		
		// Only one right button is set, in this priority: edit for editable channels, then the
		// filter menu, then "more" when moreUrl has at least 10 characters.
		if(parent.canEdit()){
			adapter.enableEdit(editListener);
			getNavBar().setRightButtonIcon(null);
			getNavBar().setRightButton(getResources().getString(R.string.edit), R.drawable.editIcon);
			getNavBar().setRightButtonListener(new ListEditModeClickListener(this));
			
		} else if(parent.extProps != null && parent.extProps.hasAttribute("filter")){
			
			JsonPropSet json = parent.extProps;
			XAttributeSet props = json.getSubset("filter");
			
			if(props != null){
				filterBar = new SelectionMenu(listView);
				filterBar.setMenuTitle(props.getString("name"));
				filterBar.setDefaultValue(props.getString("guid"));
				filterBar.setItems(json.getHashMapArray("filter/option"));
				filterBar.selectValue(props.getString("default"));
				getNavBar().setRightButtonIcon(null);
				// The button label shows the current filter value. Its listener presumably opens
				// the context menu registered on listView below.
				getNavBar().setRightButton(filterBar.getCurrentValue(), 0);
				getNavBar().setRightButtonListener(new ListContextMenuClickListener(this));
				registerForContextMenu(listView);
			}
			
		} else if(listParams != null && listParams.hasAttribute("moreUrl") 
				&& listParams.getString("moreUrl").length() >= 10) {
			
			getNavBar().setRightButtonIcon(null);
			getNavBar().setRightButton(getResources().getString(R.string.more), R.drawable.moreIcon); // 显示更多
			getNavBar().setRightButtonListener(new ListMoreClickListener(this));
		}
		
		// The ad view is created once per activity instance, with this activity as its listener.
		if(adBanner == null){
			adBanner = getImpl().createAdView(parent);
			if(adBanner != null)
				adBanner.setListener((AdListener) this);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// An opened channel is rebound at once through dataDidFinish(0). An unopened one is loaded
		// first, except data id 18, which is shown without loading.
		if(!getData().isOpened()){
			
			setUpdateIndicator(true);
			if(18 != getData().getDataId()){
				openData();
				return;
			}
		}
		
		dataDidFinish(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(adBanner != null){
			adBanner.dismiss();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		XPSChannel parent = (XPSChannel)getData();
		// Editable channels re-signal a finished update each time the activity restarts.
		if(parent.canEdit()){
			parent.onUpdateFinish(0);
		}
	}
	
	@Override
	public void dataDidFinish(int errCode){
		
		// Re-enables the footer button that onButtonClick disabled, but only after a successful
		// load.
		if(errCode == 0 && footerBar != null){
			
			footerBar.setClickableState(true);
		}
		
		XPSChannel parent = (XPSChannel)getData();
		updateList(false);
		
		super.dataDidFinish(errCode);
		
		// 打开书库频道时，启动一次查询
		if(errCode == 0 && !searchStarted && (parent instanceof XPSBookcase)){
			XPSBookcase bookcase = (XPSBookcase)parent;
			searchStarted = true;
			if(searchBar != null){
				searchBar.setText(parent.getSearchKeyword());
			}
			setUpdateIndicator(true);
			bookcase.search(parent.getSearchKeyword(), this);
		}
	}
	
	@Override
	public void dataDidFail(XException error){
		
		// For error code 65543 on a weibo channel (sourceType 17), the banner is hidden and a
		// share provider chosen by the channel link prompts a retry. This activity listens for its
		// outcome.
		if(65543 == error.Code && 17 == ((XPSChannel)getData()).sourceType){
			
			if(bannerBar != null)
				bannerBar.setBarVisibility(View.GONE);
			
			ShareProvider sharer = ShareManager.newHandlerByName(getData().link);
			// When this activity is embedded in a parent activity, the provider attaches to the
			// parent.
			if(getParent() != null)
				sharer.attach(getParent());
			else
				sharer.attach((Context) this);
			sharer.setListener((ShareCallback) this);
			sharer.promptRetry();
			
		}else{
			
			super.dataDidFail(error);
			if(footerBar != null){
				footerBar.setClickableState(true);
			}
			// After a failure the list is rebuilt only when the adapter is empty, so rows already
			// shown stay untouched.
			if(adapter.getCount() <= 0){
				updateList(false);
			}
		}
	}
	
	// 添加搜索条
	private void addSearchBar(int mode){
		
		// The search bar becomes a list header and reports back to this activity. It is styled
		// from the global "Global/CommonProperty" skin.
		searchBar = new SearchBar();
		searchBar.createView(getImpl(), mode);
		searchBar.setListener(this);
		listView.addHeaderView(searchBar.getView());
		searchBar.applySettings(null, XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty"));
	}
	
	@Override
	public final void onItemSelected(String keyword){
		XPSChannel parent = (XPSChannel)getData();
		// A null keyword shows all children; otherwise the adapter filters them by the keyword.
		if(keyword == null){
			adapter.setItems(parent.getChilds());
			adapter.notifyDataSetChanged();
			
		} else {
			adapter.setItems(parent.getChilds(), keyword);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public final void onItemChanged(String keyword) {

		XPSChannel parent = (XPSChannel)getData();
		// The keyword is stored on the channel first, so a refresh or a later bookcase search
		// reads the same value.
		parent.setSearchKeyword(keyword);
		if(parent instanceof XPSBookcase){
			XPSBookcase bookcase = (XPSBookcase)parent;
			searchStarted = true;
			setUpdateIndicator(true);
			bookcase.search(keyword, this);
		}
		else{
			refreshData(null, true);
		}
	}
	
	// 列表底部按钮点击事件
	@Override
	public final void onButtonClick(){
		// Clicks are ignored while the nav bar is busy. Disabling the footer until the load ends
		// prevents duplicate page requests.
		if(!getNavBar().isBusy()) {
			footerBar.setClickableState(false);
			setUpdateIndicator(true);
			openData(((XPSChannel) getData()).getUpdatePage() + 1);
		}
	}
	
	void updateList(boolean keepBanner){
		
		XPSChannel parent = (XPSChannel)getData();
		if(!keepBanner && bannerBar != null){
			
			// The banner binds to the channel's banner channel when one exists, otherwise to the
			// channel itself. A keepBanner of true skips the banner.
			XPSChannel bannerChannel = parent.getBannerChannel();
			bannerBar.bindData(bannerChannel != null ? bannerChannel : parent);
		}
		
		if(filterBar != null){
			
			adapter.setItems(((XPSChannel)getData()).getChilds(), filterBar.getDefaultValue(), filterBar.getSelectedValue());
			
		}else{

			adapter.setItems(parent.getChilds());
		}
		
		adapter.notifyDataSetChanged();
		if(footerBar != null){
			// Example: supportPages 20 and updatePage 2 give 40. With 35 children the last page
			// came back short, so the footer text is reset; with 40 or more it shows the count
			// text again.
			int totalSize = parent.supportPages * parent.getUpdatePage();
			if(totalSize > parent.getChilds().size()){
				footerBar.resetText();
				
			} else {
				footerBar.setCountText(parent.supportPages);
			}
		}
	}
	
	@Override
	public final void onSubmit(){

		// Used as the share provider's retry: the banner is shown again and the channel is
		// reloaded.
		setUpdateIndicator(false);
		if(bannerBar != null) 
			bannerBar.setBarVisibility(View.VISIBLE);
		
		refreshData(null, true);
	}
	
	@Override
	public final void onDone(){
		
		setUpdateIndicator(false);
		if(bannerBar != null) 
			bannerBar.setBarVisibility(View.GONE);
		
		if(footerBar != null){
			footerBar.setClickableState(true);
		}
	}
	
	@Override
	public final void onError(XException error){
		
		// Calls the base dataDidFail directly, bypassing this class's override, so a share error
		// does not prompt another retry.
		super.dataDidFail(error); 
		
		if(bannerBar != null) 
			bannerBar.setBarVisibility(View.GONE);
		
		if(footerBar != null){
			footerBar.setClickableState(true);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		if(filterBar != null)
			filterBar.addMenuItems(menu, v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// A filter pick updates the button label and re-filters the current children. Every item
		// is still passed on to the base class.
		if(filterBar != null && filterBar.onMenuItemSelected(item)){
			
			getNavBar().setRightButton(filterBar.getCurrentValue(), 0);
			adapter.setItems(((XPSChannel)getData()).getChilds(), filterBar.getDefaultValue(), filterBar.getSelectedValue());
			adapter.notifyDataSetChanged();
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Created when the instance is built, so it already exists when onCreate hands it to
	 * adapter.enableEdit.
	 */
	private View.OnClickListener editListener = new ListDeleteClickListener(this);
	
	@Override
	public final void onAdLoaded(AdSource source) {
		
		((AdBanner)source).show(this);
		// The listener is cleared after the first loaded ad is shown, so later loads no longer
		// call back into this activity.
		adBanner.setListener((AdListener) null);
	}
}
