/*
 * Shows one child article of the channel held as the activity's data, rendering it as generated
 * HTML in the web view, with previous/next navigation by toolbar buttons or horizontal swipes.
 * onCreate picks the layout and then opens either the channel (when an x_target guid is given) or
 * the child at x_index. Each asynchronous open reports back through dataDidFinish, which resolves
 * currentIndex, sets the title, and then either opens the child or renders it. currentIndex and
 * currentData come from BaseReader and move together; -1 means no article has been resolved yet.
 * The font-size and settings buttons change shared state and then re-render.
 */
package com.lorrazo.xps.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.XpsStyleIds;
import com.lorrazo.xps.bar.BarFactory;
import com.lorrazo.xps.bar.BaseBar;
import com.lorrazo.xps.support.CharsetConverter;
import com.lorrazo.xps.support.UiHelper;

import java.net.URLEncoder;
import java.util.List;

public class ArticleActivity extends WebActivity {
	
	/**
	 * Header bar, created only in custom content-view mode and null otherwise; renderArticle and
	 * dataDidFinish branch on whether it exists.
	 */
	protected BaseBar bar;
	/**
	 * Created on the first settings click; its mode flips between 0 and 1, and once it exists
	 * renderArticle passes every generated page through convertText.
	 */
	private CharsetConverter settingsPanel;	
	
	// gesture detect
	GestureDetector gestureDetector = null;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleFromChannel = false;
		if (mImpl != null) {
			// The activity's data must be an XPSChannel; the cast throws otherwise.
			XPSChannel channel = (XPSChannel) getData();
			// customized content view
			if (channel.contentView != null && 1 == channel.contentView.getInt("guid", 0)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				// 内容配置
				LayoutInflater inflater = getLayoutInflater();
				// Inflated with webView as parent only to get its layout params (attach is false),
				// then added explicitly below with full width.
				View header = inflater.inflate(R.layout.articleHeader, webView, false);
				BarFactory.getInstance();
				bar = BarFactory.createBar(header);				
				bar.attach(getImpl(), header, webView);
				webView.addView(header, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				
				// The bar gets a single fixed attribute and no skin; per-article attributes are
				// applied later in renderArticle.
				XAttributeSet attSet = new XAttributeSet(1);
				attSet.setAttribute("bannerratio", "16_9");
				bar.applySettings(attSet, null);
				
				// The toolbar is hidden in header-bar mode, so the prev/next buttons are not
				// shown.
				if (toolbar != null)
					toolbar.setBarVisibility(View.GONE);
				
			} else {
				// gestureDetector is only created in this branch, and only this branch installs
				// the touch listener that uses it.
				gestureDetector = new GestureDetector(this, new ArticleGestureListener());
				webView.setOnTouchListener(new ArticleTouchListener());
			}
			
			// -1 tells dataDidFinish that the target article still has to be looked up by guid.
			currentIndex = -1;
			// With an x_target guid, the channel itself is opened: in mode 3 if the guid is not
			// among the loaded children, otherwise in mode 0. dataDidFinish then finds the index.
			// A null or empty guid opens nothing.
			if (getIntent().hasExtra("x_target")) {
				String guid = getIntent().getStringExtra("x_target");
				if (guid != null && guid.length() > 0) {
					if (channel.getChilds().indexByGuid(guid) < 0) {
						setUpdateIndicator(true);
						channel.open(3, this);
					} else {
						setUpdateIndicator(true);
						channel.open(0, this);
					}
				}

			} else if (channel.getChilds().size() > 0) {
				int index = getIntent().getIntExtra("x_index", 0);
				currentIndex = index;
				currentData = (XPSData) channel.getChilds().get(index);
			
				if (currentData != null) {
					setUpdateIndicator(true);
					currentData.open(0, this);
				}
				
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Releases the open article; showAdjacentArticle closes the old article the same way before
	 * switching.
	 */
	@Override
	protected void onStop() {
		if (currentData != null)
			currentData.close();
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Callback for both the channel open and the article open. Only result 0 hides the indicator;
	 * image loading in renderArticle also depends on it.
	 */
	@Override
	public void dataDidFinish(int result) {
		if (result == 0) {
			setUpdateIndicator(false);
		}		
		
		XPSChannel channel = (XPSChannel) getData();
		boolean openChild = false;
		
		// First callback after a target open: the index is found by guid and openChild forces the
		// article itself to open. The next callback sees currentIndex >= 0 and renders. If the
		// guid is still missing, the index stays negative and nothing renders.
		if (currentIndex < 0 && getIntent().hasExtra("x_target")) {
			String guid = getIntent().getStringExtra("x_target");
			if (guid != null && guid.length() > 0) {
				// find the index of target
				currentIndex = channel.getChilds().indexByGuid(guid);
				
				openChild = true;
			}
		}
		
		int count = channel.getChilds().size();
		// Out-of-range indexes skip both titling and rendering.
		if (currentIndex >= 0 && currentIndex < count) {
			currentData = (XPSData) channel.getChilds().get(currentIndex);
			
			if (bar != null) {
				getNavBar().setTitle(currentData.getTitle());
			} else {
				// Example: currentIndex 2 with 10 children gives the title "3 / 10".
				if (showPageIndex) {
					String title = (currentIndex + 1) + " / " + count;
					setTitle(title);
					getNavBar().setTitle(title);
				} else {
					getNavBar().setTitle("");
				}
			}
			
			if (openChild) {
				setUpdateIndicator(true);
				currentData.open(0, this);
			}
			
			else 
				renderArticle(result == 0);
		}
	}
	
	/**
	 * Re-opens the shown article in mode 3 with the indicator on. Without a current article it
	 * defers to the parent.
	 */
	@Override
	public boolean refreshData(Object action) {
		boolean result = true;
		if (currentData != null) {
			setUpdateIndicator(true);
			currentData.open(3, this);
		} else {
			result = super.refreshData(action);
		}
		return result;
	}

	@Override
	final void onViewClick(View view) {
		if (R.id.prevButton == view.getId()) { //article pre item
		
			showAdjacentArticle(false);
	
		} else if (R.id.nextButton == view.getId()) { //article next item
		
			showAdjacentArticle(true);
	
		}
		else if (R.id.fontSizeButton == view.getId()) { //font size
			// Cycles the configured font size through the string array. Example: entries
			// {12,14,16} and size 16 give index 2, which is advanced to 3 and wrapped to 0, so 12.
			// A size not in the list leaves the index at 0, so the second entry is chosen.
			XPSService instance = XPSService.getInstance();
			int nFontSize = instance.getConfig().getFontSize();
			String[] fontsizes = getResources().getStringArray(XpsStyleIds.styleId);
			int currentFontIndex =0;
			for (int i=0; i<fontsizes.length; i++) {
				if (nFontSize == Integer.parseInt(fontsizes[i])) {
					currentFontIndex = i;
					break;
				}
			}
			currentFontIndex++;
			if (currentFontIndex >= fontsizes.length)
				currentFontIndex =0;
			nFontSize = Integer.parseInt(fontsizes[currentFontIndex]);
			instance.getConfig().setFontSize(nFontSize);
			
			renderArticle(true);
		}			
		else if (R.id.comment == view.getId()) { // comment
			if (currentData != null) {
				// Builds a temporary channel (id -9999, uiType 8) whose link is the channel's
				// commentUrl plus the URL-encoded article link. The separator is '&' when a '?'
				// appears after position 0, otherwise '?'. If encoding throws, the url keeps no
				// link parameter.
				XPSChannel channel = new XPSChannel(-9999);
				channel.title = getResources().getString(R.string.commentTitle);
				channel.uiType = 8;
				String url = ((XPSChannel) getData()).commentUrl;
				try {
					if (url.lastIndexOf('?') > 0)
						url += "&link=" + URLEncoder.encode(((XPSArticle)currentData).link, "UTF-8");
					else
						url += "?link=" + URLEncoder.encode(((XPSArticle)currentData).link, "UTF-8");
				} catch (Exception e) {
				}
				channel.link = url;										
				
				XPSDataIntent intent = new XPSDataIntent(this, channel);
				intent.putExtra("comment", true);		
				startActivityForResult(intent, 0);
			}
		}
		else if (R.id.settingsButton == view.getId()) { // setting				
			// The first click creates the panel in mode 1 and the toggle below immediately makes
			// it 0. Each later click flips the mode, then the page re-renders.
			if (settingsPanel == null) {
				settingsPanel = new CharsetConverter(this);
				settingsPanel.setMode(1);
			} 
			
			if (settingsPanel.getMode() == 0)
				settingsPanel.setMode(1);
			else
				settingsPanel.setMode(0);
			
			renderArticle(true);
		}
		
		else {
			super.onViewClick(view);
		}
	}
	
	/**
	 * Builds a whole HTML page as a string and loads it against the cache base URL so relative
	 * resources resolve there. When showImages is false, network images are blocked.
	 */
	private void renderArticle(boolean showImages) {
		XPSService instance = XPSService.getInstance();
		
		webView.getSettings().setDefaultFontSize(instance.getConfig().getFontSize());
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		
		XPSArticle article = (XPSArticle)currentData;
		StringBuilder sb = new StringBuilder();
			
			sb.append("<html><header><style>a{text-transform: none; text-decoration: none;}</style></header>");
			// Without a bar, the page itself shows the header: the title (wrapped in a link when
			// the link is longer than 5 characters), the author and the publish date, all
			// HTML-encoded.
			if (bar == null) {
			sb.append("<body style='padding:1px;margin:1px;'>");
			sb.append("<div>");
			
			if (article.link != null && article.link.length() > 5) {
				sb.append("<a href='").append(TextUtils.htmlEncode(article.link)).append("'>");
						
				sb.append("<font color=black size=4>");
				if (article.title != null)
					sb.append(TextUtils.htmlEncode(article.title));
				sb.append("</font></a><br>");
			} else {
				sb.append("<font color=black size=4>");
				if (article.title != null)
					sb.append(TextUtils.htmlEncode(article.title));
				sb.append("</font><br>");
			}
			
			sb.append("<font color='gray' size=2>");
			
			//author
			if(article.author != null && article.author.length() > 0)
				sb.append(TextUtils.htmlEncode(article.author)).append("&nbsp;&nbsp;");
			
			sb.append(getResources().getString(R.string.pubDatePrefix)).append(
					UiHelper.obtain().getDisplayDateTime(article.pubDate));
			
			sb.append("</font></div><br>");
			} else {
				// 内容配置
				 bar.applySettings(article.extProps, null);
				 bar.bindData(article);
				
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int margin = (int)(bar.getView().getLayoutParams().height / dm.density);
				sb.append(String.format("<body style='padding:0px;margin:0px;margin-top:%dpx;'>", margin));
			}
			sb.append("<p>");
			// The description is inserted as markup, not encoded.
			sb.append(article.getDescription());
			sb.append("</p></body>");
			
		sb.append("</html>");

		
		// The conversion runs over the whole page, tags included.
		if(settingsPanel != null)
			settingsPanel.convertText(sb);
		
		webView.getSettings().setBlockNetworkImage(!showImages);
		webView.loadDataWithBaseURL(instance.getConfig()
				.getCacheBaseUrl(), sb.toString(), "text/html", "utf-8", null);
		
		if (toolbar != null) {
			// Prev is enabled only when currentIndex > 0, next only when currentIndex + 1 is below
			// the child count. The favorite icon mirrors the article's current state.
			toolbar.setButtonEnabled(R.id.prevButton, currentIndex > 0);
			toolbar.setButtonEnabled(R.id.nextButton,
					currentIndex + 1 >= ((XPSChannel) getData()).getChildCount() ? false : true);
			
			// favorite
			ImageButton ibFavorite = (ImageButton)toolbar.getView().findViewById(R.id.favoriteButton);
			if (ibFavorite != null) {
				if (article.isFavorite()) {
					ibFavorite.setImageResource(R.drawable.favoriteOn);
				} else {
					ibFavorite.setImageResource(R.drawable.favoriteOff);
				}
			}
		}

	}
	
	/**
	 * Returns false when no article is resolved (-1) or at either end. Otherwise it closes the old
	 * article and opens the neighbour, and dataDidFinish renders it.
	 */
	boolean showAdjacentArticle(boolean bShowNext) {
		boolean bShowed = false;		
		if (currentIndex < 0) {
			return false;
		}
		
		List childs = ((XPSChannel) getData()).getChilds();
		if (!bShowNext) {
			if (currentIndex > 0) {
				currentIndex--;
				
				if (currentData != null)
					currentData.close();
				
				currentData = (XPSData)childs.get(currentIndex);
				setUpdateIndicator(true);
				currentData.open(0, this);
				bShowed = true;
			}
		} else {
			if (currentIndex + 1 < childs.size()) {
				currentIndex++;
				
				if (currentData != null)
					currentData.close();
				
				currentData = (XPSData)childs.get(currentIndex);
				setUpdateIndicator(true);
				currentData.open(0, this);
				bShowed = true;
			}
		}		
		
		return bShowed;
	}

	/**
	 * A fling counts only when horizontal travel exceeds 120 and horizontal velocity exceeds 200
	 * in either direction.
	 */
	private class ArticleGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return false;
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Right-to-left goes to the next article; left-to-right goes to the previous one.
	        if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) { // right to left swipe
	        	showAdjacentArticle(true);
	        	
	        	return true;
	        } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) { // left to right swipe
	        	showAdjacentArticle(false);
	        	
	        	return true;
	        }
	        return false;
	    }
	}
	
	private class ArticleTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With auto-hide on, every ACTION_DOWN toggles the bars and is consumed, but it is
			// still fed to the detector so a fling can start from it.
			if (autoHideToolbar) {					
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {	    	   	        	
	    	        toggleToolbar();
	    	        
	    	        gestureDetector.onTouchEvent(event);
	    	        return true; // consume event
	    		}
			}
    		
            return (gestureDetector.onTouchEvent(event));
		}
	}
}
