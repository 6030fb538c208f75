/*
 * Shows the child items of a channel from getData as swipeable photos, with title, date and
 * page-number views that the channel's parameters and skin can hide or restyle. onCreate sets up
 * pull-to-refresh, the pager and its data binding, applies the uiParams flags and then the skin,
 * and finally calls openData. dataDidFinish then loads the channel's children into the pager,
 * starting from the first item.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xlib.ui.widget.XPullLinearLayout;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.XpsDataBind;
import com.lorrazo.xps.base.BaseActivity;

public class PictureActivity extends BaseActivity {
	TextView titleView;
	TextView dateView;
	XPhotoPager photoPager;
	XpsDataBind pagerAdapter;
	TextView orderView;
	XPhotoPager.PagerListener pagerListener = new PictureDataPagerListener(this);
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops before any layout is set when there is no impl.
		if(this.getImpl()==null) return;
		setContentView(R.layout.picture);
		titleView = (TextView)findViewById(R.id.title);
		dateView = (TextView)findViewById(R.id.date);
		orderView = (TextView)findViewById(R.id.page_number);
		
		this.showNavbar();
		XPSChannel data = (XPSChannel)this.getData();
		
	    XPullLinearLayout layout = (XPullLinearLayout)findViewById(R.id.content);
		if(layout!=null) {
			layout.createPullRefresh();
			this.mPullHeader = layout.getHeader();
			// mPullHeader is a field of the base activity, taken from the layout once its pull
			// header exists.
			layout.setOnRefreshListener(new PictureRefreshListener(this));
		}
        photoPager = new XPhotoPager(this.getWindow().getDecorView(), R.id.photo_pager);
        photoPager.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoPager.setPagerListener(pagerListener);
		// Each hidden view's field is set to null, so the skin colours applied below skip it.
		if(data.uiParams!=null) {
			if(titleView!=null && data.uiParams.getBoolean("hideTitle", false)) {
				View v = this.findViewById(R.id.title_panel);
				// The whole title panel is hidden when the layout has one; otherwise only the
				// title text is hidden.
				if(v!=null) v.setVisibility(View.GONE);
				else titleView.setVisibility(View.GONE);
				titleView = null;
			}
			if(titleView!=null && data.uiParams.getBoolean("centerTitle", false)) {
				titleView.setGravity(Gravity.CENTER);
			}
			if(dateView!=null && data.uiParams.getBoolean("hideDateString", false)) {
				dateView.setVisibility(View.GONE);
				dateView = null;
			}
			if(orderView!=null && data.uiParams.getBoolean("hideOrderString", false)) {
				orderView.setVisibility(View.GONE);
				orderView = null;
			}
			
		}
		
        XUiSkin mySkin = data.getSkin();
		if(mySkin!=null) {
            // backgroundColor takes precedence over a page background container; either one is
            // applied to the pager's parent view.
            if(mySkin.hasAttribute("backgroundColor")) {
            	((View)findViewById(R.id.photo_pager).getParent()).setBackgroundColor(mySkin.getColor("backgroundColor"));
            } else if(mySkin.hasAttribute("pagebackground")) {
            	XUiSkin bg = mySkin.getContainer("pageBackground");
            	if(bg!=null) {
            		bg.setBackground((View)findViewById(R.id.photo_pager).getParent());
            	}
            }
			
            // The null checks matter because fields hidden by uiParams were cleared above.
            if(mySkin.hasAttribute("titleStringColor") && titleView!=null) {
            	titleView.setTextColor(mySkin.getColor("titleStringColor"));
            }
            if(mySkin.hasAttribute("dateStringColor") && dateView!=null) {
            	dateView.setTextColor(mySkin.getColor("dateStringColor"));
            }
            if(mySkin.hasAttribute("orderStringColor") && orderView!=null) {
            	orderView.setTextColor(mySkin.getColor("orderStringColor"));
            }
            
            View title = this.findViewById(R.id.title_panel);
            if(title!=null && mySkin.hasAttribute("titleBackgroundColor")) {
            	title.setBackgroundColor(mySkin.getColor("titleBackgroundColor"));
            }
            
            
		}
		
		pagerAdapter = new XpsDataBind();
		pagerAdapter.setIconShowMode(0);
		pagerAdapter.setPlaceholderIcon(3);
		pagerAdapter.readAttributes(data.uiParams);
		photoPager.setPageViewId(R.id.icon);
		photoPager.setDataBind(pagerAdapter);
		this.setUpdateIndicator(true);
		this.openData();

		
	}
	

	@Override
	public void dataDidFinish(int action) {
		XPSChannel data = ((XPSChannel)this.getData());
		// The pager goes back to the first item each time data arrives, before the base class
		// handles the rest.
		photoPager.setDatas(data.getChilds(), 0);
		super.dataDidFinish(action);
	}


	

	

}
