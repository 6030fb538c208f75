/*
 * Shows a swipeable, zoomable pager of images taken from the activity's channel data: either the
 * channel's children directly or, in article mode, the content medias of one chosen child article.
 * onCreate builds the views, applies the optional "Global/ImageReaderProperty" skin and reads the
 * start position from the intent extras before starting a load. dataDidFinish then fills the pager
 * and picks the page. targetIndex and targetGuid carry the requested start position across that
 * asynchronous load and are cleared once used, so later reloads keep the user's current page.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.R;

// 图片浏览器，主要功能：
// 1. 浏览指定频道下的图片内容
// 2. 支持左右滑动切换图片
// 3. 支持浏览指定数据(文章)中的图片内容
public class ImageReader extends BaseReader {
	
	TextView indexView; // 当前页号 
	int targetIndex = 0; // 初始时打开的图片索引
	/**
	 * Guid of the child to show first. When present it overrides x_index, and it is resolved again
	 * in dataDidFinish after the child list has loaded.
	 */
	String targetGuid = null;
	TextView titleView; // 信息标题
	View navBarView = null;
	XPhotoPager photoPager; // 图片浏览器
	com.lorrazo.xps.adapter.XpsDataBind dataBinder; // 数据绑定接口
	/**
	 * When true the pager shows the content medias of currentData (an XPSArticle) instead of the
	 * channel's children.
	 */
	boolean articleMode = false; 
	XPhotoPager.PagerListener pagerListener = new ImageReaderPagerListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Nothing below can work without the implementation object, so setup stops here when it is
		// absent.
		if(getImpl() == null) return;		
		
		// 设置Activity的主界面
		setContentView(R.layout.imageReader);
		
		showNavbar();
		
		titleView = (TextView) findViewById(R.id.imageTitle);
		// Falls back to the generic title id when the layout has no dedicated image title view.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.title);
		}
		
		// 初始化图片浏览器
		photoPager = new XPhotoPager(getWindow().getDecorView(), R.id.photoPager);
		photoPager.setScaleType(ImageView.ScaleType.FIT_CENTER);
		photoPager.setUseZoom(true);
		photoPager.setPagerListener(pagerListener);
		photoPager.setPageViewId(R.id.icon);
		
		// The skin may be absent; every use below checks uiSkin or its containers for null.
		XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin("Global/ImageReaderProperty");
		
		XUiSkin style = null;
		if(uiSkin != null){
			style = uiSkin.getContainer("useToolbar");
		}
		
		initToolbar(style);
		// The page index view lives inside the toolbar, so initToolbar must run first.
		indexView = (TextView) toolbar.findChildView(R.id.pageIndex);		
				
		//Navigator
			
		navBarView = findViewById(R.id.navBar);
		navBarView.findViewById(R.id.backButton).setOnClickListener(new ImageReaderBackListener(this));
		
		//皮肤设置Begin
		if(uiSkin != null){
			XUiSkin bgSkin = uiSkin.getContainer("background");
			if(bgSkin != null){
				// The background skin goes on the pager's parent container, not on the pager
				// itself.
				bgSkin.setBackground((View)findViewById(R.id.photoPager).getParent());
			}
			
			XUiSkin tbSkin = uiSkin.getContainer("navigationBarBackground");
			if(tbSkin != null){
				tbSkin.setBackground(navBarView);
			}
		}
		//End
		
		// 设置数据绑定实例
		dataBinder = new com.lorrazo.xps.adapter.XpsDataBind();
		dataBinder.setIconShowMode(0);
		dataBinder.setPlaceholderIcon(3);
		photoPager.setDataBind(dataBinder);
		
		// 初始时打开指定频道，显示下载状态
		setUpdateIndicator(true);
		// Bundle.getInt yields 0 when x_index is missing, so the first image is the default.
		targetIndex = getIntent().getExtras().getInt("x_index");
		if(getIntent().hasExtra("x_target")){
			targetGuid = getIntent().getStringExtra("x_target");
		}
		
		// A negative index from the guid lookup means the child is not in the current list yet;
		// control then goes to refreshData, and dataDidFinish looks the guid up again.
		if(targetGuid != null && targetGuid.length() > 0){
			XPSChannel parent = (XPSChannel)getData();
			targetIndex = parent.getChilds().indexByGuid(targetGuid);
		}
		
		if(!articleMode){
			setUpdateIndicator(true);
			if(targetIndex >= 0){
				openData();
				
			} else {
				refreshData(null); // 刷新数据
			}
		} else {
			setUpdateIndicator(true);
			if(targetIndex >= 0){
				currentData = (XPSData)((XPSChannel)getData()).getChilds().get(targetIndex);
				currentData.open(0, this);
				
			} else {
				refreshData(null); // 刷新数据
			}
		}
	}
	
	@Override
	public void setUpdateIndicator(boolean isRefreshing) {
		
		// 刷新时显示进度条
		View progress = findViewById(R.id.progress);
		if(progress != null){
			progress.setVisibility(isRefreshing ? View.VISIBLE : View.INVISIBLE);
		}		
	}
	
	@Override
	public void dataDidFinish(int errCode) {
		
		// targetGuid is cleared only once it resolves. If it is still not found after a load, the
		// pager is emptied and the page-choosing logic below is skipped.
		if(targetGuid != null && targetGuid.length() > 0){
			XPSChannel parent = (XPSChannel)getData();
			targetIndex = parent.getChilds().indexByGuid(targetGuid);
			if(targetIndex < 0){
				photoPager.setDatas(null, 0);
				super.dataDidFinish(errCode);
				return;
			}
			targetGuid = null;
		}
		
		if(errCode != 0){
			super.dataDidFinish(errCode);
			return;
		}
		
		if(!articleMode){
			// 重新加载数据，保持当前页不变
			photoPager.setDatas(((XPSChannel)getData()).getChilds(), 0);
			
			// The current page survives reloads. For example, page 4 stays on 4 after a refresh
			// that returns 10 items, but falls back to 0 if only 3 come back.
			int index = photoPager.currentIdx();
			if(targetIndex >= 0){
				index = targetIndex;
				// Resetting to -1 makes the start index apply once; later reloads keep the user's
				// page.
				targetIndex = -1;
			}
			
			// 页号超出范围时回到第一页
			if(index < 0 || index >= photoPager.count()){  
				photoPager.setCurrentIdx(0);
				
			} else {
				photoPager.setCurrentIdx(index);
			}
				
		}else{
			
			XPSChannel parent = (XPSChannel)getData();
			// On the first completion currentData is still null, so the target child is opened
			// with this activity as its callback. A later completion, with currentData set, fills
			// the pager with that article's medias.
			if(currentData == null){
				if(targetIndex >= 0){
					currentData = (XPSData)parent.getChilds().get(targetIndex);
					targetIndex = -1;
					setUpdateIndicator(true);
					currentData.open(0, this);
					
				} else {
					photoPager.setDatas(null, 0);
				}
			} else {
				photoPager.setDatas(((XPSArticle)currentData).getContentMedias(), 0);
			}
		}
		
		super.dataDidFinish(errCode);
	}
	
	@Override
	final void onViewClick(View clickView) {
		
		// The icon shows the new state: hiding the title sets titleHidden, showing it sets
		// titleShown.
		if(R.id.titleToggle == clickView.getId()){
			if(titleView == null) return;
			boolean isTitleVisible = (titleView.getVisibility() == View.VISIBLE);
			titleView.setVisibility(isTitleVisible ? View.GONE : View.VISIBLE);
			
			if(isTitleVisible){
				clickView.setBackgroundResource(R.drawable.titleHidden);
			} else {
				clickView.setBackgroundResource(R.drawable.titleShown);
			}
			return;
		}
		
		if(articleMode){
			if (R.id.mediaAction == clickView.getId()){
				// currentData is swapped to the media on the current page so the base action works
				// on that image, then restored so article mode still points at the article.
				XPSData mediaData = currentData; // backup current article
				currentData = (XPSData)((XPSArticle)currentData).getContentMedias().get(photoPager.currentIdx());
				super.onViewClick(clickView);
				currentData = mediaData; // restore current article
				return;
			}			
		}
		
		super.onViewClick(clickView);
	}
	
	@Override
	public final void toggleToolbar(){
		super.toggleToolbar();
		
		// toolbarHidden is updated by super.toggleToolbar(), so the nav bar and title must follow
		// it afterwards.
		navBarView.setVisibility(toolbarHidden ? View.GONE : View.VISIBLE);
		titleView.setVisibility(toolbarHidden ? View.GONE : View.VISIBLE);
	}
}
