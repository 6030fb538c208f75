/*
 * Builds a tab screen from a channel's child data and styles it from the channel's skin. onCreate
 * makes one TabHost tab per child, launching each through an intent. On a fixed bar with more
 * children than fit, the overflow children go into a generated "more" channel tab. It then hides
 * the TabWidget's strip drawables by reflection, applies the skin and sets up the change listener
 * and ad banner. applyTabBarSkin stores the "OtherProperty" skin container in uiSkin and computes
 * separatorWidth; updateTabBackgrounds reads both, so it must run after them. updateScrollArrows
 * and updateHeader keep the scroll tips and the nav bar title in step with the bar.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XBitmapDrawable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseTabActivity;
import com.lorrazo.xps.base.TabStack;
import com.lorrazo.xps.support.UiHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Top Tab activity. One tab for one child data. You can switch these tabs to show them.
 */
public class TopTabActivity extends BaseTabActivity implements AdListener {
	/**
	 * store separator drawable width, 0 if no separator needed.
	 */
	int separatorWidth = 0;
	/**
	 * Number of children in the channel, set in onCreate; when overflow occurs it is larger than
	 * the number of tabs.
	 */
	int totalTabCount = 0;
	/**
	 * Largest number of tabs on a fixed bar, counting the "more" tab; always at least 2, and 5
	 * when the skin gives none.
	 */
	int maxTabShow = 0;
	/**
	 * True only when the skin's topTabBarType is "topTabBarType_f"; it switches tip handling, tab
	 * sizing and mask painting.
	 */
	boolean scrollableTabs = false;
	boolean hasMoreTab = false;
	/**
	 * Selected-tab indices, created in onCreate with index 0 as the first entry.
	 */
	ArrayList<Integer> selectedTabHistory = null;
	View.OnClickListener tabClickListener = new TopTabRefreshClickListener(this);
	/**
	 * Created once from the channel in onCreate; stays null when no ad view is made.
	 */
	private AdBanner adManager;

	/**
	 * Returns early when getImpl() is null, before any layout is set, so every later step can rely
	 * on activityImpl and the channel data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null) {
			return;
		}

		setContentView(R.layout.top_tab);
		showNavbar();

        final TabHost tabHost = getTabHost();
        final TabWidget tabWidget = tabHost.getTabWidget();

        XPSChannel topTab = (XPSChannel)activityImpl.getData();
        List<XPSData> childDataList = (List) topTab.getChilds();
        int childCount = childDataList.size();
        totalTabCount = childCount;
        maxTabShow = 0;
        hasMoreTab = false;
        scrollableTabs = false;
        XUiSkin tabBarType = ((XPSChannel)getData()).getSkin("OtherProperty");
        if (tabBarType != null) {
        	// Only the exact value "topTabBarType_f" makes the bar scrollable; any other or
        	// missing value gives a fixed bar.
        	scrollableTabs = "topTabBarType_f".equals(tabBarType.getString("topTabBarType"));
        	XUiSkin tabBarSkin = tabBarType.getContainer("topTabBarType");
        	if (tabBarSkin != null) {
        		maxTabShow = tabBarSkin.getInt("maxTabShow", 0); //from skin
        	}
        }
        // A skin value below 2, including the 0 default when the attribute or container is absent,
        // falls back to 5, so a fixed bar keeps room for at least one real tab beside "more".
        if (maxTabShow < 2) {
        	maxTabShow = 5; //default
        }
        // Overflow applies only to fixed bars; a scrollable bar gets one tab per child however
        // many there are, e.g. 8 children with maxTabShow 5 set hasMoreTab only when not
        // scrollable.
        if (!scrollableTabs && childCount > maxTabShow) {
        	hasMoreTab = true;
        }
        
        XDataArray<XPSData> moreData = null;
        if (hasMoreTab) {
        	moreData = new XDataArray<XPSData>(totalTabCount - childCount);
        }
        for (int i=0; i<childCount; i++) {
        	XPSData childData = childDataList.get(i);
			// The nav bar starts with the first child's title because tab 0 is the one selected
			// when the host is first shown; later titles come from updateHeader.
			if (i == 0) {
				getNavBar().setTitle(childData.getTitle());
			}
			// With overflow only indices where i + 1 < maxTabShow get a real tab, keeping the last
			// slot for "more": with maxTabShow 5 and 8 children, children 0–3 become tabs and 4–7
			// go into moreData.
			if (moreData == null || i + 1 < maxTabShow) {
	        	Intent intent = new XPSDataIntent(this, childData);
	        	intent.putExtra("x_parent_navbar", true);
	        	// Each tab's TabStack holds its spec, the parent nav path and its position, and
	        	// reaches the child activity through the "x_navpath" extra.
	        	TabHost.TabSpec tab = tabHost.newTabSpec("toptab" + i);
	        	TabStack tabStack = new TabStack(tab, this);
	        	tabStack.setParent(activityImpl.getNavPath());
	        	tabStack.setPosition(i);
	        	intent.putExtra("x_navpath", tabStack);
	        	tab.setIndicator(createTabIndicator(childData.getTitle()));
	        	tab.setContent(intent);
	        	tabHost.addTab(tab);
			} else {
				moreData.add(childData);
			} 
        }
        // The "more" tag uses maxTabShow and its TabStack position uses childCount, so in the
        // 8-child example the tag is "toptab5" and the position 8, while the tab sits at index 4
        // in the TabWidget.
        if (hasMoreTab) {
        	//create one more tab for other child data
        	XPSChannel moreChannel = new XPSChannel();
        	moreChannel.setDataId(18);
        	moreChannel.uiType = 1;
        	moreChannel.title = getResources().getString(R.string.more);
        	moreChannel.uiSkin = "Global/TopTabMoreListProperty";
        	moreChannel.setChilds(moreData);
        	Intent intent = new XPSDataIntent(this, moreChannel);
        	intent.putExtra("x_parent_navbar", true);
        	TabHost.TabSpec tab = tabHost.newTabSpec("toptab" + maxTabShow);
        	TabStack tabStack = new TabStack(tab, this);
        	tabStack.setParent(activityImpl.getNavPath());
        	tabStack.setPosition(childCount);
        	intent.putExtra("x_navpath", tabStack);
        	tab.setIndicator(createTabIndicator(moreChannel.getTitle()));
        	tab.setContent(intent);
        	tabHost.addTab(tab);
        }

        // Build.VERSION.SDK is parsed as a number; API 7 and below use the field names
        // mBottomLeftStrip/mBottomRightStrip, later levels mLeftStrip/mRightStrip. Any reflection
        // failure is only logged and leaves the default strips.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) <= android.os.Build.VERSION_CODES.ECLAIR_MR1){
	        try {
	        	Field stripLeft = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
	        	Field stripRight = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
	        	if(!stripLeft.isAccessible()){
	        		stripLeft.setAccessible(true);
	        	} 
	        	if(!stripRight.isAccessible()){
	        		stripRight.setAccessible(true);
	        	}
	        	ColorDrawable color = new ColorDrawable(Color.TRANSPARENT); 
	            stripLeft.set(tabWidget, color);
	            stripRight.set(tabWidget, color);
	        } catch (Exception e) {
	        	XLog.getLog().error("removeStrip error: "+e.getMessage());
	        }
        } else {
	        try {
	        	Field stripLeft = tabWidget.getClass().getDeclaredField("mLeftStrip");
	        	Field stripRight = tabWidget.getClass().getDeclaredField("mRightStrip");
	        	if(!stripLeft.isAccessible()){
	        		stripLeft.setAccessible(true);
	        	} 
	        	if(!stripRight.isAccessible()){
	        		stripRight.setAccessible(true);
	        	}
	        	ColorDrawable color = new ColorDrawable(Color.TRANSPARENT); 
	            stripLeft.set(tabWidget, color);
	            stripRight.set(tabWidget, color);
	        } catch (Exception e) {
	        	XLog.getLog().error("removeStrip error: "+e.getMessage());
	        }
        }
        
		// Styling runs after every tab is added, because applyTabBarSkin walks the TabWidget's
		// children.
		animateTabSelector(getTabHost(), false);
        applyTabBarSkin(tabHost);
        
        // The history starts with index 0 to match the tab selected at first display; the change
        // listener gets the host and widget to handle later selections.
        selectedTabHistory = new ArrayList<Integer>(tabWidget.getTabCount());
        selectedTabHistory.add(0);
        tabHost.setOnTabChangedListener(new TopTabChangeListener(this, tabHost, tabWidget));
		
        // The banner is made only once per instance, and this activity becomes its listener so
        // onAdLoaded can show it.
        if (adManager == null) {
        	adManager = getImpl().createAdView(topTab);
        	if (adManager != null) {
        		adManager.setListener(this);
        	}
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adManager != null) {
			adManager.dismiss();
		}
	}

	/**
	 * Inflates against the TabWidget only for layout params, with attachToRoot false, because
	 * TabHost.addTab attaches the indicator itself; later styling finds the title by
	 * R.id.tab_title.
	 */
	private View createTabIndicator(String title) {
		View v = getLayoutInflater().inflate(R.layout.top_tab_indicator, getTabWidget(), false);
        TextView tv = (TextView)v.findViewById(R.id.tab_title);
        tv.setText(title);
        return v;
	} 

	/**
	 * Applies the tab bar skin (selected arrow, bar background, separators, left/right tips, tab titles) to the TabHost.
	 * @param host TabHost对象
	 */
	private void applyTabBarSkin(TabHost host) {
		// uiSkin is the field updateTabBackgrounds reads; it ends up as the "OtherProperty"
		// container or null, and null makes that method return without changes.
		uiSkin = ((XPSChannel)getData()).getSkin();
		if (uiSkin != null) {
			uiSkin = uiSkin.getContainer("OtherProperty");
		}
		XUiSkin tabBarSkin = null;
		if (uiSkin != null) {
			tabBarSkin = uiSkin.getContainer("topTabBarType");
		}
		//set "selected arrow" image
		ImageView selectedArrow = (ImageView)host.findViewById(R.id.tabIndicator);
		// With no skin the arrow keeps its layout state. An explicit selectedArrowImage takes
		// priority. Otherwise mark mode turns the arrow into a 4dp colour bar, preferring
		// tabItemSelectedColor over tabSelectedColor, and with neither the arrow is removed.
		if (selectedArrow != null && uiSkin != null) {
			if (uiSkin.hasAttribute("selectedArrowImage")) {
				Bitmap arrow = uiSkin.getBitmap("selectedArrowImage");
				if (arrow != null) {
					selectedArrow.setImageBitmap(arrow);
				}
				selectedArrow.setVisibility(View.VISIBLE);
			} else {
				if (tabBarSkin != null && tabBarSkin.getBoolean("enableMarkMode")) {
					selectedArrow.setVisibility(View.VISIBLE);
					selectedArrow.setImageDrawable(null);
				    selectedArrow.getLayoutParams().height = UiHelper.obtain().dipToPx(4);
					if (tabBarSkin.hasAttribute("tabItemSelectedColor")) {
				    	selectedArrow.setBackgroundColor(tabBarSkin.getColor("tabItemSelectedColor"));
					} else {
				    	selectedArrow.setBackgroundColor(tabBarSkin.getColor("tabSelectedColor"));
					}
				} else {
					selectedArrow.setVisibility(View.GONE);
				}
			}
		}
		TabWidget tabWidget = host.getTabWidget();
		View topTabLayout = findViewById(R.id.top_tab_layout);
		if (tabBarSkin != null) {
			//set tab background
			if (tabBarSkin.hasAttribute("barBackground")) {
				XUiSkin barBgSkin = tabBarSkin.getContainer("barBackground");
				if (barBgSkin != null) {
					// The bar background is built with tabShadowColor as its border colour; when
					// the skin also gives a color, that colour's alpha becomes the drawable's
					// shadow alpha.
					final int borderColor = tabBarSkin.getColor("tabShadowColor");
					Drawable barBg = barBgSkin.getBackground(borderColor);
					if (barBgSkin.hasAttribute("color") && barBg instanceof XBitmapDrawable) {
						XBitmapDrawable drawable = (XBitmapDrawable)barBg;
						drawable.getDrawEffect().setShadowAlpha(Color.alpha(barBgSkin.getColor("color")));
					}
					tabWidget.setBackgroundDrawable(null);
					topTabLayout.setBackgroundDrawable(barBg);
				}
				if (tabBarSkin.hasAttribute("tabShadowColor")) {
					//set border position
					topTabLayout.setPadding(0, 0, 0, UiHelper.obtain().dipToPx(1));
				}
			} else if (tabBarSkin.hasAttribute("tabShadowColor")) {
				tabWidget.setBackgroundDrawable(null);
				topTabLayout.setBackgroundColor(tabBarSkin.getColor("tabShadowColor"));
				topTabLayout.setPadding(0, 0, 0, UiHelper.obtain().dipToPx(1));
			}
			// Only a negative top margin is adjusted, growing by the bottom padding: -6px with 2px
			// padding becomes -8px, so the arrow moves up by the amount the padding added.
			if (selectedArrow != null && topTabLayout.getPaddingBottom() > 0) {
				ViewGroup.MarginLayoutParams smlp = (ViewGroup.MarginLayoutParams)selectedArrow.getLayoutParams();
				if (smlp.topMargin < 0) {
					smlp.topMargin -= topTabLayout.getPaddingBottom();
				}
			}
			// Image-based tab ends or tips drop any border padding set above and instead put 2dp
			// top and bottom margins on the TabWidget's parent; a border colour alone gives 6dp
			// horizontal and 3dp vertical padding.
			if (tabBarSkin.hasAttribute("leftNormalImage") || tabBarSkin.hasAttribute("tabLeftTipImage")) {
				//tab bar item distance
				int tabMargin = UiHelper.obtain().dipToPx(this, 2);
				topTabLayout.setPadding(0, 0, 0, 0);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)(((View)tabWidget.getParent()).getLayoutParams());
				mlp.topMargin = tabMargin;
				mlp.bottomMargin = tabMargin;
			} else if (tabBarSkin.hasAttribute("borderColor")) {
				//tab bar item distance
				int tabMargin = UiHelper.obtain().dipToPx(this, 3);
				topTabLayout.setPadding(tabMargin * 2, tabMargin, tabMargin * 2, tabMargin);
			}
			
			// With borderColor the TabWidget gets a box rounded at both ends with a 1dp border in
			// that colour, plus an optional border shadow from roundTabShadowColor.
			if (tabBarSkin.hasAttribute("borderColor")) {
				final int cornerRadius = tabBarSkin.getDipToPx(this, "cornerRadius", 0);
				XBitmapDrawable tabBg = new XBitmapDrawable(getResources(), null);
				tabBg.setCornerRadius(cornerRadius, true, true);
				final int borderColor = tabBarSkin.getColor("borderColor");
				tabBg.getDrawEffect().setBorder(borderColor, UiHelper.obtain().dipToPx(1));
				if (tabBarSkin.hasAttribute("roundTabShadowColor")) {
					tabBg.getDrawEffect().setBorderShadow(tabBarSkin.getColor("roundTabShadowColor"), 1, 1, 1);
				}
				tabWidget.setBackgroundDrawable(tabBg);
				tabBg.getDrawEffect().viewOffsetPadding(tabWidget); //add padding for shadow
			}
			
			//tab separator
			Drawable separator = null;
			// separatorWidth is reset on each pass and stays 0 when no source exists, which makes
			// updateTabBackgrounds skip separator toggling. Sources are tried in order:
			// tabSeparatorBackground image (2dp), its color (1dp), tabSeparatorColor (1dp), then
			// tabSeparatorImage (2dp).
			separatorWidth = 0;
			if (tabBarSkin.hasAttribute("tabSeparatorBackground")) {
				XUiSkin barBgSkin = tabBarSkin.getContainer("tabSeparatorBackground");
				if (barBgSkin != null) {
					Bitmap separatorBmp = barBgSkin.getBitmap("image");
					if (separatorBmp != null) {
						separator = new BitmapDrawable(separatorBmp);
						separatorWidth = UiHelper.obtain().dipToPx(2);
					} else if (barBgSkin.hasAttribute("color")) {
						separator = new ColorDrawable(barBgSkin.getColor("color"));
						separatorWidth = UiHelper.obtain().dipToPx(1);
					}
				}
			} else if (tabBarSkin.hasAttribute("tabSeparatorColor")) {
				separator = new ColorDrawable(tabBarSkin.getColor("tabSeparatorColor"));
				separatorWidth = UiHelper.obtain().dipToPx(1);
			} else if (tabBarSkin.hasAttribute("tabSeparatorImage")) {
				Bitmap separatorBmp = tabBarSkin.getBitmap("tabSeparatorImage");
				if (separatorBmp != null) {
					separator = new BitmapDrawable(separatorBmp);
					separatorWidth = UiHelper.obtain().dipToPx(2);
				}
			}
			
			topTabLayout = findViewById(R.id.top_tab_layout);
			// Tips start INVISIBLE even when they have images; updateScrollArrows shows them once
			// the scroll offset and content width decide it.
			if (scrollableTabs) {
				//set image for left/right tip
				ImageView ivLeftTip = (ImageView)topTabLayout.findViewById(R.id.left_tip);
				if (ivLeftTip != null) {
					Bitmap image = tabBarSkin.getBitmap("tabLeftTipImage");
					if (image != null) {
						ivLeftTip.setImageBitmap(image);
						ivLeftTip.setVisibility(View.INVISIBLE);
					}
				}
				ImageView ivRightTip = (ImageView)topTabLayout.findViewById(R.id.right_tip);
				if (ivRightTip != null) {
					Bitmap image = tabBarSkin.getBitmap("tabRightTipImage");
					if (image != null) {
						ivRightTip.setImageBitmap(image);
						ivRightTip.setVisibility(View.INVISIBLE);
					}
				}
				HorizontalScrollView scrollView = (HorizontalScrollView)tabWidget.getParent();
				if (scrollView != null) {
					UiHelper.obtain().setOverScrollMode(scrollView, View.OVER_SCROLL_NEVER); //no overscroll
					scrollView.setOnTouchListener(new TopTabTouchListener(this));
					//set margin for left/right tip
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)scrollView.getLayoutParams();
					mlp.leftMargin = ivLeftTip.getLayoutParams().width / 2;
					mlp.rightMargin = ivRightTip.getLayoutParams().width / 2;
					if (selectedArrow != null && selectedArrow.getVisibility() == View.VISIBLE) {
						ViewGroup.MarginLayoutParams smlp = (ViewGroup.MarginLayoutParams)selectedArrow.getLayoutParams();
						smlp.leftMargin = mlp.leftMargin;
					}
					//set a delay to scroll
					scrollView.postDelayed(new TopTabDeferredScroll(this), 1000);
				}
			} else {
				//hide left/right tip
				View leftTip = topTabLayout.findViewById(R.id.left_tip);
				if (leftTip != null) {
					leftTip.setVisibility(View.GONE);
				}
				View rightTip = topTabLayout.findViewById(R.id.right_tip);
				if (rightTip != null) {
					rightTip.setVisibility(View.GONE);
				}
			}
			
			// Font size is applied only when the skin also defines tabTitle colours, because it
			// sits inside the colorList check.
			ColorStateList colorList = tabBarSkin.getColorStateList("tabTitle");
			final int tabGap = tabBarSkin.getDipToPx(this, "tabGap", 0);
			for (int i=0; i<tabWidget.getChildCount(); i++) {
				View v = tabWidget.getChildTabViewAt(i);
				if (colorList != null) {
					TextView tv = (TextView)v.findViewById(R.id.tab_title);
					if (tv != null) {
						tv.setTextColor(colorList);
					}
					if (tabBarSkin.hasAttribute("titleFontSize")) {
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabBarSkin.getInt("titleFontSize", 0));
					}
				}
				View sv = v.findViewById(R.id.tab_separator);
				if (sv != null) {
					if (separator == null) {
						sv.setVisibility(View.GONE);
					} else {
						sv.setVisibility(View.VISIBLE);
						sv.setBackgroundDrawable(separator);
						sv.getLayoutParams().width = separatorWidth;
					}
				}
				// Scrollable tabs wrap their content with half the tabGap as side padding, at
				// least 4dp: a 10px gap on a 2x screen gives 5px, raised to 8px. Fixed tabs get
				// half the gap per side only when tabGap is above 1.
				ViewGroup.MarginLayoutParams tabMlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				if (scrollableTabs) {
					int hmargin = tabGap / 2;
					if (hmargin < UiHelper.obtain().dipToPx(4)) //set min padding.
						hmargin = UiHelper.obtain().dipToPx(4);
					v.setPadding(hmargin, 0, hmargin, 0);
					tabMlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					tabMlp.width = 5; //set as small as possible
					if (tabGap > 1) {
						v.setPadding(tabGap / 2, 0, tabGap / 2, 0);
					}
				}
			}
			
			// Backgrounds are painted once for the current tab; this relies on uiSkin and
			// separatorWidth being set earlier in this method.
			updateTabBackgrounds(tabWidget, host.getCurrentTab());
		}
	}
	
	/**
	 * Does nothing for fixed bars; a null scrollView is replaced by the TabWidget's parent. The
	 * left tip shows only when scrollX is above 0.
	 */
	final void updateScrollArrows(HorizontalScrollView scrollView, boolean bScrollPostDelay) {
		if (scrollableTabs) {
			if (scrollView == null)
				scrollView = (HorizontalScrollView)getTabWidget().getParent();
			final int scrollX = scrollView.getScrollX();
			View topTabLayout = findViewById(R.id.top_tab_layout);
			View leftTip = topTabLayout.findViewById(R.id.left_tip);
			if (leftTip != null) {
				leftTip.setVisibility(scrollX > 0 ? View.VISIBLE : View.INVISIBLE);
			}
			View rightTip = topTabLayout.findViewById(R.id.right_tip);
			if (rightTip != null) {
				// total is how far the last child extends past the visible width: content right
				// edge 900px in a 480px view gives 420, so at scrollX 420 the right tip hides and
				// at 300 it shows.
				int total = scrollView.getChildAt(scrollView.getChildCount() - 1).getRight() - scrollView.getWidth();
				rightTip.setVisibility(total - scrollX > 0 ? View.VISIBLE : View.INVISIBLE);
			}
			// When requested, a TopTabDelayedScroll holding this activity is posted to run after
			// 200 ms.
			if (bScrollPostDelay) {
				scrollView.postDelayed(new TopTabDelayedScroll(this), 200);
			}
		}
	}
	
	/** 导航栏显示当前标签页的标题 */
	final void updateHeader(TabHost host) {
		// The title comes from the child activity currently shown in the tab host, so it follows
		// whatever title that activity set.
		getNavBar().setTitle(getCurrentActivity().getTitle().toString());
	}

	/**
	 * Repaints every tab for idxSelect using the first scheme the skin defines: left/middle/right
	 * images, tabNormalImage, tabItemSelectedImage, else colour masks. Returns without changes
	 * when uiSkin or its topTabBarType container is missing.
	 */
	void updateTabBackgrounds(TabWidget tabWidget, final int idxSelect) {
		if (uiSkin == null) {
			return;
		}
		
		final XUiSkin tabBarType = uiSkin.getContainer("topTabBarType");
		if (tabBarType == null) {
			return;
		}
		
		if (tabBarType.hasAttribute("leftNormalImage")) {
			final int tabCount = tabWidget.getTabCount();
			for (int i=0; i<tabCount; i++) {
				View v = tabWidget.getChildTabViewAt(i);
				// The first tab uses the left images and the last the right images; with one tab
				// the first-tab branch wins. A missing bitmap clears the background.
				if (i == 0) {
					Bitmap image = null;
					if (idxSelect == i) {
						image = tabBarType.getBitmap("leftSelectedImage");
					} else {
						image = tabBarType.getBitmap("leftNormalImage");
					}
					if (image != null) {
						v.setBackgroundDrawable(new BitmapDrawable(image));
					} else {
						v.setBackgroundDrawable(null);
					}
				} else if (i + 1 == tabCount) {
					Bitmap image = null;
					if (idxSelect == i) {
						image = tabBarType.getBitmap("rightSelectedImage");
					} else {
						image = tabBarType.getBitmap("rightNormalImage");
					}
					if (image != null) {
						v.setBackgroundDrawable(new BitmapDrawable(image));
					} else {
						v.setBackgroundDrawable(null);
					}
				} else {
					Bitmap image = null;
					if (idxSelect == i) {
						image = tabBarType.getBitmap("middleSelectedImage");
					} else {
						image = tabBarType.getBitmap("middleNormalImage");
					}
					if (image != null) {
						v.setBackgroundDrawable(new BitmapDrawable(image));
					} else {
						v.setBackgroundDrawable(null);
					}
				}
			}
		} else if (tabBarType.hasAttribute("tabNormalImage")) {
			applyTabImages(tabBarType, tabWidget, idxSelect);
		} else if (tabBarType.hasAttribute("tabItemSelectedImage")) {
			applyItemSelectedImages(tabBarType, tabWidget, idxSelect);
		} else {
			applyTabMasks(tabBarType, tabWidget, idxSelect);
		}
		
		// Separators are hidden on the first tab, the selected tab and the one after it: with 5
		// tabs and idxSelect 2, tabs 0, 2 and 3 hide theirs while 1 and 4 show.
		if (separatorWidth > 0) {
			final int tabCount = tabWidget.getTabCount();
			for (int i=0; i<tabCount; i++) {
				View sv = tabWidget.getChildTabViewAt(i).findViewById(R.id.tab_separator);
				if (sv != null) {
					if (i == 0 || idxSelect == i || idxSelect + 1 == i) {
						sv.setVisibility(View.GONE);
					} else {
						sv.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * 用tabSelectedImage作选中项目的背景图，tabNormalImage作其他项目的背景图
	 */
	private static void applyTabImages(XUiSkin tabBarType, TabWidget tabWidget, int idxSelect) {
		// Depends only on its arguments; a missing bitmap for a tab's state clears that tab's
		// background.
		final int tabCount = tabWidget.getTabCount();
		for (int i=0; i<tabCount; i++) {
			View v = tabWidget.getChildTabViewAt(i);
			Bitmap image = null;
			if (idxSelect == i) {
				image = tabBarType.getBitmap("tabSelectedImage");
			} else {
				image = tabBarType.getBitmap("tabNormalImage");
			}
			if (image != null) {
				v.setBackgroundDrawable(new BitmapDrawable(image));
			} else {
				v.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * 如果tabBarType中有tabItemSelectedImage，则将该图片用于选中项目的背景图
	 */
	private static void applyItemSelectedImages(XUiSkin tabBarType, TabWidget tabWidget, int idxSelect) {
		// Unselected tabs always lose their background, so at most the selected one shows an
		// image.
		final int tabCount = tabWidget.getTabCount();
		for (int i=0; i<tabCount; i++) {
			View v = tabWidget.getChildTabViewAt(i);
			Bitmap image = null;
			if (idxSelect == i) {
				image = tabBarType.getBitmap("tabItemSelectedImage");
			} else {
				image = null;
			}
			if (image != null) {
				v.setBackgroundDrawable(new BitmapDrawable(image));
			} else {
				v.setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * On a scrollable bar only the selected tab gets a mask drawable (unless mark mode is on),
	 * with both corner flags set and an optional one-direction shadow; all other tabs get no
	 * background. On a fixed bar every tab gets a mask tinted for its state. There, the two corner
	 * flags are true only for the first and the last tab respectively.
	 */
	private void applyTabMasks(XUiSkin tabBarType, TabWidget tabWidget, int idxSelect) {
		//如果是scrollabeTabs，选择tabItemSelectedMask为背景
		final int cornerRadius = tabBarType.getDipToPx(this, "cornerRadius", 0);
		final int tabCount = tabWidget.getTabCount();
		for (int i=0; i<tabCount; i++) {
			View v = tabWidget.getChildTabViewAt(i);
			XBitmapDrawable drawable = null;
			if (scrollableTabs) {
				if (idxSelect == i && (tabBarType.getBoolean("enableMarkMode") == false)) {
					drawable = new XBitmapDrawable(getResources(), tabBarType.getBitmap("tabItemSelectedMask"));
					drawable.setBgColor(tabBarType.getColor("tabItemSelectedColor"));
					if (cornerRadius > 0) {
						drawable.setCornerRadius(cornerRadius, true, true);
					}
					if (tabBarType.hasAttribute("selectedViewShadowColor")) {
						drawable.getDrawEffect().setShadowOneDirection(true);
						drawable.getDrawEffect().setShadow(tabBarType.getColor("selectedViewShadowColor"), 2, 0, 2);
					}
				}
			} else {
				if (idxSelect == i) {
					if (tabBarType.getBoolean("enableMarkMode") == false) {
						drawable = new XBitmapDrawable(getResources(), tabBarType.getBitmap("tabSelectedMask"));
						drawable.setBgColor(tabBarType.getColor("tabSelectedColor"));
					} else {
						// In mark mode the selected fixed tab has no background; applyTabBarSkin
						// shows the 4dp mark bar instead when no selectedArrowImage is set.
						drawable = null;
					}
				} else {
					drawable = new XBitmapDrawable(getResources(), tabBarType.getBitmap("tabNormalMask"));
					drawable.setBgColor(tabBarType.getColor("tabNormalColor"));
				}
				if (cornerRadius > 0 && drawable != null) {
					drawable.setCornerRadius(cornerRadius, i == 0, i + 1 == tabCount);
				}
			}
			v.setBackgroundDrawable(drawable);
			
			// Title shadows follow the same selected or normal state, using tabTitleSelected or
			// tabTitleNormal.
			TextView tv = (TextView)v.findViewById(R.id.tab_title);
			if (tv != null) {
				if (idxSelect == i) {
					tabBarType.setFontShadow(tv, "tabTitleSelected");
				} else {
					tabBarType.setFontShadow(tv, "tabTitleNormal");
				}
			}
		}
	}

	@Override
	public final void onAdLoaded(AdSource ad) {
		((AdBanner)ad).show(this);
		adManager.setListener(null); //after it's shown, remove it from adManager
	}

}
