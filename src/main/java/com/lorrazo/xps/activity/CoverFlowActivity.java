/*
 * Shows a channel's child items in a CoverFlow gallery with a title and subtitle, laid out and
 * colored from the channel's uiParams and skin. onCreate sets up the views, turns on the update
 * indicator and calls openData. dataDidFinish then loads the children into the adapter and, on
 * state 0, starts caching their icons, and each finished icon download refreshes the adapter
 * again. An ad banner is created once, shown when it loads, and dismissed on pause.
 */
package com.lorrazo.xps.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ads.AdBanner;
import com.lorrazo.ads.AdListener;
import com.lorrazo.ads.AdSource;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.CoverFlow;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import java.util.List;

/**
 * CoverFlow
 * 
 * Channel: child node items
 */
public class CoverFlowActivity extends BaseActivity
	implements AdListener, XDownloadListener {

	CoverFlow.ImageAdapter imageAdapter;
	/**
	 * Child items from the last dataDidFinish. downloadFinish reuses them to refresh the adapter.
	 */
	List<IXData> items;
	/**
	 * Created at most once per instance. Stays null when the implementation returns no banner for
	 * this channel.
	 */
	private AdBanner adController;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getImpl() == null) {
			return;
		}

		setContentView(R.layout.g);

		// navigation bar
		showNavbar();

		// Customizable CoverFlow
		CoverFlow coverFlow = (CoverFlow)findViewById(R.id.O);

		imageAdapter = new CoverFlow.ImageAdapter(this);

		// Populate CoverFlow with the image adapter
		coverFlow.setAdapter(imageAdapter);
		coverFlow.setFadingEdgeLength(0);
		coverFlow.setAnimationDuration(500);
		coverFlow.setOnItemSelectedListener(onItemSelectedListener);
		
		coverFlow.setOnItemClickListener(onItemClickListener);
		
		XPSChannel channel = (XPSChannel)getData();
		if (channel.uiParams != null) {
			XAttributeSet params = channel.uiParams;
			// INVISIBLE rather than GONE keeps the hidden title and subtitle occupying their
			// space, so the layout does not shift.
			if (params.getBoolean("hideTitle")) {
				View v = findViewById(R.id.aS);
				if (v != null) v.setVisibility(View.INVISIBLE);
			}
			if (params.getBoolean("hideSubtitle")) {
				View v = findViewById(R.id.aR);
				if (v != null) v.setVisibility(View.INVISIBLE);
			}

			// imageWidth and imageHeight are given in dp and converted to pixels here. Later
			// padding math adds dp-converted offsets to these pixel values.
			int imgWidth = UiHelper.obtain().dipToPx(params.getInt("imageWidth"));
			int imgHeight = UiHelper.obtain().dipToPx(params.getInt("imageHeight"));

			imageAdapter.setImageSize(imgWidth, imgHeight);
			coverFlow.setShowMode(params.getInt("coverflowMode"));

			// titles to bottom
			if (params.getBoolean("titleToBottom", false)) {
				View p = (View)coverFlow.getParent();
				p.setPadding(p.getPaddingLeft(), p.getPaddingTop()
						+ UiHelper.obtain().dipToPx(60), p.getPaddingRight(),
						p.getPaddingBottom());

				// Uniform Title layout
				View v = findViewById(R.id.aS);
				ViewGroup vpp = (ViewGroup)v.getParent();
				vpp.removeView(v);

				// Add to center
				ViewGroup vp = (ViewGroup)coverFlow.getParent();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				vp.addView(v, lp);
				
				v.setPadding(0, UiHelper.obtain().dipToPx(8)
						+ imgHeight, 0, 0);

				// Uniform subTitle layout
				View vv = findViewById(R.id.aR);
				vv.setPadding(vv.getPaddingLeft(), UiHelper.obtain().dipToPx(38)
						+ imgHeight, vv.getPaddingRight(), vv.getPaddingBottom());
			}
		}

		// set Skin
		XUiSkin currentSkin = channel.getSkin();
		
		if (currentSkin != null) {
	
			XUiSkin bg = currentSkin.getContainer("background");
			if (bg != null) {
				View bgView = findViewById(R.id.aS);
				if (bgView != null)
					bgView = (View) bgView.getParent();
                // The background goes on the title's parent when that view exists, otherwise on
                // the whole window.
                bg.setBackground(bgView != null ? bgView : getWindow().getDecorView());
			}
			
			if (currentSkin.hasAttribute("titleStringColor"))
			{
				TextView title = (TextView)findViewById(R.id.aS);
				if (title != null)
					title.setTextColor(currentSkin.getColor("titleStringColor"));
			}
			if (currentSkin.hasAttribute("subtitleColor"))
			{
				TextView subTitle = (TextView)findViewById(R.id.aR);
				if (subTitle != null)
					subTitle.setTextColor(currentSkin.getColor("subtitleColor"));
			}
			if (currentSkin.hasAttribute("shadowColor"))
				imageAdapter.setShadow(currentSkin.getColor("shadowColor"), 10);

			// The refresh button is looked up inside the gallery's container. It is visible and
			// clickable only when the skin supplies a refreshIcon bitmap.
			Button refreshBtn = (Button) ((View) findViewById(R.id.O).getParent())
					.findViewById(R.id.u);
			if (refreshBtn != null) {
				Bitmap bitmap = currentSkin.getBitmap("refreshIcon");
				if (bitmap != null) {
					refreshBtn.setVisibility(View.VISIBLE);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					refreshBtn.setBackgroundDrawable(drawable);
					refreshBtn.setOnClickListener(refreshClickListener);
				} else
					refreshBtn.setVisibility(View.INVISIBLE);
			}
		}
		
		// The indicator is turned off in dataDidFinish, and only when the state is 0.
		setUpdateIndicator(true);
		openData();
		
		if (adController == null) {
			adController = getImpl().createAdView(channel);
			if (adController != null)
				adController.setListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adController != null) {
			// Any visible ad is dismissed whenever the activity leaves the foreground.
			adController.dismiss();
		}
	}

	/*
	 * Item selection on the coverflow
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener = new CoverFlowSelectionListener(this);

	/*
	 * Click on the coverflow
	 */
	AdapterView.OnItemClickListener onItemClickListener = new CoverFlowClickListener(this);

	View.OnClickListener refreshClickListener = new RefreshClickListener(this);
	
	@Override
	public void dataDidFinish(int state) {
		XPSChannel channel = (XPSChannel)getData();
		// The adapter is refreshed for every state, but the indicator is cleared and icon caching
		// starts only for state 0. This activity is the download listener, so each cached icon
		// triggers downloadFinish.
		items = channel.getChilds();
		imageAdapter.setDatas(items);
		imageAdapter.notifyDataSetChanged();
		if (state == 0) {
			
			setUpdateIndicator(false);
			
			XPSService.getInstance().cacheDataIcons(items, this);
		}
	}
	
	@Override
	public void downloadFinish(Object object) {
		imageAdapter.setDatas(items);
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	public void downloadFail(Object object, XException e) {
	}
	
	@Override
	public boolean isListenerValid() {
		// Download callbacks are accepted only while the activity is not finishing.
		return !isFinishing();
	}
	
	@Override
	public final void onAdLoaded(AdSource ad) {
		((AdBanner)ad).show(this);
		// Clearing the listener after the first load means later loads do not show the banner
		// again.
		adController.setListener(null);
	}

}
