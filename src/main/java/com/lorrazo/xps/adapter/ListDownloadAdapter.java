/*
 * Renders download rows and listens to their events. getView registers this adapter as the
 * listener of each downloadable item. It tags the row, meaning the inner ag view if present or
 * else the whole row, with "d" plus the download's hashCode. Callbacks find the row in listView by
 * that tag and update the progress bar, flag icon and size text. Only rows whose flag is 2 are
 * enabled.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;

public final class ListDownloadAdapter
					extends CellRenderer
					implements XPSDownloadListener
{
	ListView listView;
	
	public ListDownloadAdapter(Context context, XAttributeSet attributes,
							   XUiSkin parentSkin, ListView ListView) {
		super(context, attributes, parentSkin);
		
		// The layout has to be set before any row is inflated.
		viewFactory.layoutId = R.layout.C;
		this.listView = ListView;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// Items must be XPSData or null for this cast. Items that are not downloadable are left as
		// the base renderer drew them.
		XPSData itemData = (XPSData)getItemData(position);
		if (XPSDownloadable.class.isInstance(itemData)) {
			XPSDownloadable download = (XPSDownloadable)itemData;
			// 避免重复设置downloadListener
			if (this != download.getDownloadListener())
				download.setDownloadListener(this);
			
			// Updates and the tag go to the same view, so later tag lookups return the view that
			// holds the progress bar.
			View row = v.findViewById(R.id.ag);
			if (null == row) {
				updateRow(v, download);
				row = v;
			}
			else
				updateRow(row, download);
			
			row.setTag("d" + download.hashCode());
		}
		
		return v;
	}
	
	/**
	 * 刷新下载状态
	 */
	private static void updateRow(View v, XPSDownloadable download) {
		ProgressBar progress = (ProgressBar)v.findViewById(R.id.aw);
		ImageView flag = (ImageView)v.findViewById(R.id.ac);
		// Flag 1 fills the bar and shows one icon, and flag 2 shows another icon. Any other flag
		// hides the icon and leaves the bar as it was.
		if (1 == download.getDownloadFlag()) {
			progress.setProgress(100);
			if (null != flag) {
				flag.setImageResource(R.drawable.F);
				flag.setVisibility(View.VISIBLE);
			}
		} else if (2 == download.getDownloadFlag()) {
			if (null != flag) {
				flag.setImageResource(R.drawable.p);
				flag.setVisibility(View.VISIBLE);
			}
		} else {
			if (null != flag)
				flag.setVisibility(View.GONE);
		}
		
		TextView suffix = (TextView)v.findViewById(R.id.aJ);
		if (null != suffix) {
			// Sizes follow the same rule as the grid: 2048 shows "2K", 1 to 1023 shows the raw
			// number, and 0 or less shows a string resource.
			if (download.getDownloadSize() >= 1024)
				suffix.setText((download.getDownloadSize() / 1024) + "K");
			else if (download.getDownloadSize() > 0)
				suffix.setText(String.valueOf(download.getDownloadSize()));
			else
				suffix.setText(R.string.bC);
		}
	}
	
	@Override
	public final void downloadFail(XPSDownloadable download, XException e) {
		// Failure and finish redraw the row from the download's current flag. Rows not currently
		// tagged are skipped.
		View v = listView.findViewWithTag("d" + download.hashCode());
		if (null != v) {
			updateRow(v, download);
		}
	}
	
	@Override
	public final void downloadFinish(XPSDownloadable download) {
		View v = listView.findViewWithTag("d" + download.hashCode());
		if (null != v) {
			updateRow(v, download);
		}
	}
	
	@Override
	public final void downloadProgress(XPSDownloadable download, int progress) {
		View v = listView.findViewWithTag("d" + download.hashCode());
		if (null != v) {
			ProgressBar graph = (ProgressBar)v.findViewById(R.id.aw);
			if (download.getDownloadSize() > 0) {
				// 250 of a 1000 total gives 25. Without a size, the bar gets megabytes times 100.
				graph.setProgress((int)(((long)progress * 100) / download.getDownloadSize()));
			} else {
				graph.setProgress((int)((long)progress * 100 / 1024 / 1024));
			}
			
			TextView suffix = (TextView)v.findViewById(R.id.aJ);
			// The size text is filled only when empty, so text already set by updateRow stays.
			if (null != suffix && suffix.getText().length() <= 0) {
				if (download.getDownloadSize() >= 1024)
					suffix.setText((download.getDownloadSize() / 1024) + "K");
				else if (download.getDownloadSize() > 0)
					suffix.setText(String.valueOf(download.getDownloadSize()));
				else
					suffix.setText(R.string.bC);
			}
		}
	}
	
	@Override
	public final void downloadStart(XPSDownloadable download) {
		View v = listView.findViewWithTag("d" + download.hashCode());
		if (null != v) {
			ProgressBar graph = (ProgressBar)v.findViewById(R.id.aw);
			if (null != graph) {
				// Start always sets the bar to 1, whatever the size.
				graph.setProgress(1);
			}
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row.
		return false;
	}
	
	/**
	 * 只有下载标志为2的项目可用
	 */
	@Override
	public final boolean isEnabled(int position) {
		// Items that are not downloadable and null items stay disabled.
		XPSData itemData = (XPSData)getItemData(position);
		if (itemData != null && XPSDownloadable.class.isInstance(itemData)) {
			XPSDownloadable d = (XPSDownloadable)itemData;
			if (2 == d.getDownloadFlag())
				return true;
		}
		return false;
	}
}
