/*
 * Base reader activity that holds an optional bottom toolbar, the current item
 * (currentIndex/currentData) and sharing. initToolbar must run with a skin for the toolbar to stay
 * enabled. toggleToolbar hides or shows it together with the nav bar. onViewClick handles saving
 * the icon image, sharing and favorites. Sharing opens a context menu registered on the toolbar
 * view; onCreateContextMenu fills it with the enabled share ids, and onContextItemSelected builds
 * ShareParams from currentData and hands them to ShareManager.
 */
package com.lorrazo.xps.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareParams;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XHtmlParser;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.bar.ToolbarBar;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.BaseTabActivity;

import java.io.File;
import java.util.List;

public class BaseReader extends BaseActivity {

	protected ToolbarBar toolbar = null;
	/**
	 * Overwritten from the skin in initToolbar. When false, toggleToolbar leaves the nav bar alone
	 * and hides only the toolbar.
	 */
	protected boolean autoHideToolbar = true;
	protected boolean toolbarHidden = false;
	
	protected int currentIndex = 0;
	protected XPSData currentData = null;
	
	protected boolean shareThumbnail = false;
	protected ShareManager shareManager;
	
	/**
	 * Given to the toolbar buttons in initToolbar.
	 */
	protected View.OnClickListener toolbarClickListener = new ReaderClickListener(this);
	

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// Allows rotation unless the activity is hosted in a tab activity; subclasses may lock
		// orientation after calling this.
		if (getImpl() != null && (getParent() == null || !(getParent() instanceof BaseTabActivity))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	
	/**
	 * Used as the share link only when there is no current item; the default is null.
	 */
	protected String getShareLink() {
		return null;
	}
	
	/**
	 * Without a skin, the toolbar is hidden and then dropped to null, so later code sees no
	 * toolbar. With a skin, its view is registered for the context menu that sharing opens.
	 */
	protected final void initToolbar(XUiSkin skin) {
		View ctrl = findViewById(R.id.toolbar);
		if (ctrl != null) {
			toolbar = new ToolbarBar();
			toolbar.attach(getImpl(), ctrl, null);
			
			if (skin == null) {
				toolbar.setBarVisibility(View.GONE);
				toolbar = null;
			} else {
				toolbar.setButtonListeners(toolbarClickListener);						
				registerForContextMenu(toolbar.getView());
				
				if (toolbar != null)
					toolbar.applySettings(null, skin);
				
				// Skin flags, with tap-to-hide defaulting to true and thumbnail sharing defaulting
				// to false.
				autoHideToolbar = skin.getBoolean("showHideToolbarWhileTap",	true);
				shareThumbnail = skin.getBoolean("shareThumbnail", false);
			}
		}
	}
	
	public void toggleToolbar() {
		if (toolbarHidden) {
			toolbarHidden = false;
			if (autoHideToolbar) {
				getNavBar().setBarVisibility(View.VISIBLE);
			}
			if (toolbar != null)
				toolbar.setBarVisibility(View.VISIBLE);												
		} else {					
			toolbarHidden = true;
			if (autoHideToolbar) {
				getNavBar().setBarVisibility(View.GONE);						
			}
			if (toolbar != null)
				toolbar.setBarVisibility(View.GONE);						
		}
	}
	
	/**
	 * Saves only an icon that is already local (no pending download), and only when external
	 * storage is mounted. It copies the icon to download/<group>.<guid>.<index>.jpg, and the toast
	 * appears only when the copy succeeds.
	 */
	void onViewClick(View view) {
		if (R.id.saveImageButton == view.getId()) {	
			if (currentData == null || currentData.getIcon() == null || currentData.needDownloadIcon())
				return;			
			 
			File sdDir = Environment.getExternalStorageDirectory();
			if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )|| sdDir == null || !sdDir.exists() ) 
				return;
			
			StringBuilder dstPath = new StringBuilder(256);
			dstPath.append(sdDir.getAbsolutePath());
			dstPath.append(File.separator).append("download");
			File dirDown = new File(dstPath.toString());
			dirDown.mkdir();
			
			dstPath.append(File.separator).append(XPSService.getInstance().getConfig().getGroup()).append('.').append(getData().guid).append(".").append(currentIndex).append(".jpg");
			File srcFile = new File(currentData.getIcon());
			if (srcFile.exists()) {
				if (XStore.copyFile(srcFile.getAbsolutePath(), dstPath.toString())) {
					Toast.makeText(this, R.string.imageSaved, Toast.LENGTH_SHORT).show();
				}
			}
			
		} else if (R.id.shareButton == view.getId()) {
			// The manager must exist and have its config loaded before the menu opens, because
			// onCreateContextMenu adds items only when it exists.
			if (shareManager == null) {
				shareManager = new ShareManager();
				shareManager.loadConfig(this);
			}
			openContextMenu(toolbar.getView());// 上下文弹出			
		}
		
		else if (R.id.favoriteButton == view.getId()) {
			// Flips the favorite state and swaps the icon; renderArticle in ArticleActivity sets
			// the same two drawables.
			if (currentData != null && currentData instanceof XPSArticle) {
				XPSArticle article = (XPSArticle)currentData;
				if (article.isFavorite()) {
					article.removeFavorite();
					((ImageButton)view).setImageResource(R.drawable.favoriteOff);
				} else {
					article.addToFavorite();
					((ImageButton)view).setImageResource(R.drawable.favoriteOn);
				}
			}
		}
	}
	
	@Override	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == toolbar.getView()) {
			if (shareManager != null) {
				menu.setHeaderTitle(R.string.shareTitle);
				List<Integer> ids = shareManager.getEnabledIds();
				if (ids != null) {
					int order = 1;
					for (Integer id : ids) {
						// Uses the add overload whose last argument is a string resource, so each
						// share id serves as both item id and title resource. The items are
						// ordered from 1.
						menu.add(0, id, order, id);
						order++;
					}
				}
			}
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Type 2 items share plain text from the description, the link, the icon URL, and the
		// local icon path only when shareThumbnail is set. An exception is logged and sharing
		// proceeds with whatever was filled.
		ShareParams sParams = new ShareParams();
		if (currentData == null) {		
			 sParams.title = getNavBar().getTitle();
			sParams.link = getShareLink();
		} else {
			try {
				XHtmlParser htmlParser = new XHtmlParser();
				if (2 == currentData
						.getDataTypeId()) {
					sParams.text = htmlParser
							.getPlainText(((XPSArticle) currentData) .getDescription(), -1);
					sParams.link = ((XPSArticle) currentData).link;
					 if (shareThumbnail)
						 sParams.imagePath = ((XPSData) currentData)
								.getIcon();
					sParams.imageUrl = ((XPSArticle) currentData)
							.getIconUrl();
				}
				sParams.title = currentData.getTitle();
			} catch (Exception e) {
				XLog.getLog().error("WebViewActivity onContextItemSelected error:",	e);
			}
		}
		// Returns false when the share menu was never prepared.
		return shareManager != null && shareManager.share(this, item.getItemId(), sParams);
	}
}
