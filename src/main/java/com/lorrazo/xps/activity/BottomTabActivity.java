/*
 * Builds the bottom tab bar for a channel: each child channel becomes a tab that opens an
 * XPSDataIntent, and any children beyond the device-dependent tab limit are gathered into a final
 * overflow tab backed by ListActivity. onCreate filters the children, decides how many fit, adds
 * one TabSpec per tab with an indicator from createTabIndicator and a TabStack navigation path,
 * then styles the bar. applyTabStyle caches the skin's "OtherProperty" container in uiSkin, which
 * updateTabSelection reads to paint selected and normal backgrounds and icon gradients.
 * applyTabStyle must run after all tabs are added, because it styles the widget's existing
 * children.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseTabActivity;
import com.lorrazo.xps.base.TabStack;
import com.lorrazo.xps.support.UiHelper;

import java.util.ArrayList;

/**
 * Bottom Tab View
 * 
 * Channel: child Channels
 */
public class BottomTabActivity extends BaseTabActivity {
	
	/**
	 * Base limit of visible tabs. onCreate rescales it by screen width before use.
	 */
	int maxTabCount = 5;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // With no implementation object there is no data or nav path to build tabs from, so the
        // activity stays empty.
        if (getImpl() == null) {
            return;
        }

		setContentView(R.layout.d);
		
		TabHost tabHost = getTabHost();
		
		TabWidget tabWidget = tabHost.getTabWidget();
			
		XPSChannel channel = (XPSChannel)getData();
		skinKey = channel.uiTemplate;

		// get all tab elements
		XDataArray<XPSChannel> data = new XDataArray<XPSChannel>();
		// The channel's child channels become the tab list.
		data.addAllData(channel.getChilds(1));
		
		int nTabCount = data.size();
		
		XUiSkin settingRootProp = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		// When the global settingButtonPlace property is nonzero, children with uiType 10 are
		// dropped from the tab bar. The count is then recomputed so the overflow split uses the
		// filtered size.
		if (nTabCount > 0 && settingRootProp != null && settingRootProp.getInt("settingButtonPlace", 0) != 0) {
			ArrayList<XPSChannel> newChilds = new ArrayList<XPSChannel>(nTabCount);
			for (XPSChannel child : (XDataArray<XPSChannel>)data)
				if (10 != child.uiType)
					newChilds.add(child);
			
			data.clear();
			data.addAll(newChilds);
			
			nTabCount = data.size();
		}

		// set tab count by device support to dynamic
		float dpi = maxTabCount * UiHelper.obtain().getWidthScale();
		// A limit just under 5 (ratio at least 0.9) is rounded back up to 5; otherwise the scaled
		// value is truncated. Examples: width scale 0.95 gives 4.75, kept at 5; 0.8 gives 4.0, so
		// 4; 1.5 gives 7.5, so 7.
		maxTabCount = (int)((dpi < maxTabCount && dpi / maxTabCount >= 0.9) ? maxTabCount : dpi);
		
		ArrayList<XPSData> left = null;
		int index = nTabCount;
		// On overflow, the last visible slot is given to a "more" tab, so only maxTabCount - 1
		// children get their own tab. Example: 7 children with a limit of 5 gives 4 direct tabs,
		// and children 4 to 6 go to the overflow list. The list capacity, 7 - 5 + 1 = 3, matches.
		if (nTabCount > maxTabCount) {
			left = new ArrayList<XPSData>(nTabCount - maxTabCount + 1);
			for (int i = maxTabCount - 1; i < nTabCount; i++) {
				left.add(data.get(i));
			}
			index = maxTabCount - 1;
		}
		
		// in tab area
        for (int i = 0; i < index; ++i) {
        	XPSChannel tabInfo = data.get(i);
            TabHost.TabSpec spec = tabHost.newTabSpec("tab" + i);
            Intent intent = new XPSDataIntent(this, tabInfo);
            // Each tab carries its own TabStack chained to this activity's nav path, with its tab
            // position, so screens opened inside the tab know where they sit.
            TabStack tabStack = new TabStack(spec, this);
			tabStack.setParent(activityImpl.getNavPath());
			tabStack.setPosition(i);
			intent.putExtra("x_navpath", tabStack);

            spec.setIndicator(createTabIndicator(tabInfo, 0));
            spec.setContent(intent);
            tabHost.addTab(spec);
		}
        
        // left
        if (left != null) {
            TabHost.TabSpec spec = tabHost.newTabSpec("tab4");
            Intent intent = new Intent().setClass(this, ListActivity.class);
            
            // Synthetic channel that holds the overflow children. ListActivity receives it through
            // "x_data" and shows them with the "more list" skin.
            XPSChannel leftChannel = new XPSChannel();
            leftChannel.setDataId(18);
            leftChannel.uiType = 1;
            leftChannel.title = getResources().getString(R.string.aY);
            leftChannel.uiSkin = "Global/BottomTabMoreListProperty";
            leftChannel.setChilds(left);

            TabStack tabStack = new TabStack(spec, this);
			tabStack.setParent(activityImpl.getNavPath());
			tabStack.setPosition(index);
			intent.putExtra("x_data", leftChannel);
            intent.putExtra("x_navpath", tabStack);

            
            // A nonzero iconId makes the indicator use this bundled drawable instead of the icon
            // cache.
            spec.setIndicator(createTabIndicator(leftChannel, R.drawable.L));
            spec.setContent(intent);
            tabHost.addTab(spec);
        }
        
        applyTabStyle(tabHost);
        // Runs after applyTabStyle so the selection cursor is placed on the styled bar without
        // animation.
        animateTabSelector(getTabHost(), false);
        
        tabHost.setOnTabChangedListener(new TabChangeListener(this, tabHost, tabWidget));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// ============== tab creator ====================//
	
	private View createTabIndicator(XPSData tab, int iconId) {
		
		// A skin-provided "tab" view takes priority. The bundled layout is inflated only when none
		// is provided.
		View tabIndicator = activityImpl.createView("tab", getTabWidget());
		if (tabIndicator == null) {
			tabIndicator = getLayoutInflater().inflate(R.layout.e, getTabWidget(), false);
		}
		
		TextView title = (TextView)tabIndicator.findViewById(R.id.aS);
		
		XPSChannel channel = (XPSChannel) getData();
		if (channel.uiParams != null) {
			XAttributeSet attr = channel.uiParams;
			// The hideChannelTitle flag comes from the parent channel, so it applies to every tab,
			// including the overflow tab. Clearing title also tells the icon code below to enlarge
			// the icon.
			if (attr.getBoolean("hideChannelTitle", false)) {
				if (title != null)
					title.setVisibility(View.GONE);
				title = null;
			}
		}
		
		if (title != null)
			title.setText(tab.getTitle());
		
		ImageView icon = (ImageView)tabIndicator.findViewById(R.id.V);
		if (icon != null) {
			// For iconId 0, the fallbacks run in this order: a cached bitmap of the tab's icon,
			// then the default icon bitmap, then applyIcon.
			if (iconId == 0) {
				// attempt to get cache image
				Bitmap cached = XBitmapPool.getInstance().getBitmap(tab.getIcon(), true);
				if (cached != null) {
					icon.setImageBitmap(cached);
				}
				else {
					// Set default icon
					Bitmap defaultIcon = UiHelper.obtain().getDefaultIconBitmap(1);
					if (defaultIcon != null) {
						icon.setImageBitmap(defaultIcon);
					}
					else {
						UiHelper.obtain().applyIcon(icon, 1);
					}
				}
			}
			else
				icon.setImageResource(iconId);
			
			if (title == null) {
				// Enlarge the icon when the title is hidden
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)icon.getLayoutParams();
				// Adds 7dp to the icon height and 3dp to its top margin to fill the space the
				// hidden title leaves. The layout params are changed in place.
				params.height += UiHelper.obtain().dipToPx(7);
				params.topMargin += UiHelper.obtain().dipToPx(3);
			}
		}
		
		return tabIndicator;
	}
	
	private void applyTabStyle(TabHost tabHost) {
		// uiSkin stays set after this method returns. updateTabSelection relies on it, and when
		// the skin or its "OtherProperty" container is missing it stays null, so no styling
		// happens at all.
		uiSkin = ((XPSChannel)getData()).getSkin();
		
		if (uiSkin != null)
			uiSkin = uiSkin.getContainer("OtherProperty");
		
		if (uiSkin != null) {
			// bottom tab cursor
			ImageView cursor = (ImageView)tabHost.findViewById(R.id.tabIndicator);
			if (cursor != null && uiSkin != null) {
				// The selection cursor is shown only when the skin names a cursor image. Without
				// that image it is hidden.
				if (uiSkin.hasAttribute("tabItemSelectedCursorImage")) {
					Bitmap bitmap = uiSkin.getBitmap("tabItemSelectedCursorImage");
					if (bitmap != null)
						cursor.setImageBitmap(bitmap);
					cursor.setVisibility(View.VISIBLE);
				}
				else
					cursor.setVisibility(View.GONE);
			}
			
			TabWidget tabWidget = tabHost.getTabWidget();
			
			XUiSkin bg = null;
			if (uiSkin != null)
				bg = uiSkin.getContainer("tabBarBackground");
			if (bg != null)
                bg.setBackground(tabHost.findViewById(R.id.R));
			
			BitmapDrawable separator = null;
			int width = 0;
			if (uiSkin.hasAttribute("tabSeparatorImage")) {
				Bitmap bitmap = uiSkin.getBitmap("tabSeparatorImage");
				if (bitmap != null) {
					// Separators are 2dp wide and exist only when the skin's separator image
					// loads.
					width = UiHelper.obtain().dipToPx(2);
					separator = new BitmapDrawable(bitmap);
				}
			}
			
			ColorStateList title = null;
			if (uiSkin != null)
				title = uiSkin.getColorStateList("tabTitle");
			
			View t;
			TextView tt;
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				t = tabWidget.getChildTabViewAt(i);
				tt = ((TextView)t.findViewById(R.id.aS));
				if (tt != null && title != null)
						tt.setTextColor(title);
				
				View separatorView = t.findViewById(R.id.T);
				if (separatorView != null) {
				    // Tab 0 never shows a separator, so separators appear only between tabs.
				    if (i > 0 && separator != null) {
					    separatorView.setVisibility(View.VISIBLE);
					    separatorView.setBackgroundDrawable(separator);
					    separatorView.getLayoutParams().width = width;
				    } else
					    separatorView.setVisibility(View.GONE);
				}
			}
			
			// set background
			updateTabSelection(tabWidget, tabHost.getCurrentTab());
		}

	}
	
	/** 切换标签页时关闭打开着的选项菜单 */
	void hideOptionsMenu(TabHost tabHost) {
		closeOptionsMenu();
	}

	/**
	 * Paints the tab at selectedPosition with the selected background image and gradient, and
	 * every other tab with the normal ones. A missing image clears the background rather than
	 * keeping an older one. It does nothing when uiSkin is null.
	 */
	void updateTabSelection(TabWidget tabWidget, int selectedPosition) {
		if (uiSkin != null) {
			int[] selected = null, normal = null;
			XUiSkin current = null, normalColor = null;
			current = this.uiSkin.getContainer("itemSelectedGradientColors");
			if (current != null)
				selected = current.getColors(null);
			normalColor = this.uiSkin.getContainer("itemNormalGradientColors");
			if (normalColor != null)
				normal = normalColor.getColors(null);
			
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View t = tabWidget.getChildTabViewAt(i);
				if (selectedPosition == i) {
					Bitmap bitmap = uiSkin.getBitmap("tabItemSelectedBackgroundImage");
					if (bitmap != null)
						t.setBackgroundDrawable(new BitmapDrawable(bitmap));
					else
						t.setBackgroundDrawable(null);
				}
				else {
					Bitmap bitmap = uiSkin.getBitmap("tabItemNormalBackgroundImage");
					if (bitmap != null)
						t.setBackgroundDrawable(new BitmapDrawable(bitmap));
					else
						t.setBackgroundDrawable(null);
				}
				
				XImageView icon = ((XImageView)t.findViewById(R.id.V));
				// Either gradient array may be null when its skin container is absent. It is
				// passed through unchanged.
				if (icon != null)
					icon.setGradientColors(selectedPosition == i ? selected : normal);
			}
		}

	}

}
