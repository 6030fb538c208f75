/*
 * Shows a download button and progress bar in each grid cell, and also receives download events.
 * bindView picks the button background and label from the download's flag and progress. For some
 * states it records the download with its cell data in pendingData and registers this adapter as
 * its listener. Callbacks look the data up in pendingData, find the cell in gridView by the "d_"
 * plus hashCode tag that ItemAdapter.getView sets, and refresh the progress bar, flag icon and
 * size text in place.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

import java.util.HashMap;

public final class GridDownloadAdapter
	extends ItemAdapter
	implements XPSDownloadListener
{
	/**
	 * The grid that is searched by tag for cells when callbacks fire.
	 */
	GridView gridView;

	public GridDownloadAdapter(Context context, XAttributeSet attributes,
							   XUiSkin parentSkin, GridView AdapterView) {
		super(context, attributes, parentSkin);
		this.gridView = AdapterView;
		this.pendingData = new HashMap<XPSDownloadable, Object>();
	}
	
	
	/**
	 * Every cell gets 60dp of extra height. For example, if 60dp resolves to 90px, a 200px request
	 * becomes 290px.
	 */
	@Override
	public final void setItemSize(int width, int height) {
		// 高度额外增加60dp
		super.setItemSize(width, UiHelper.obtain().dipToPx(60) + height);
	}

	/**
	 * The null initializer runs before the constructor body, which replaces it with an empty map.
	 * This map is the only route from a download event to its cell's data.
	 */
	HashMap<XPSDownloadable, Object> pendingData = null;

	/**
	 * 载入更新状态的时候调用，如果项目已经在下载中，则记录下现在的data对象，以便更新进度到UI
	 */
	public final void bindDownload(Object data, XPSDownloadable download) {
		if (null == download)
			return;
		// Passing null data unregisters the download: its entry is removed and its listener
		// cleared, so no further callbacks reach this adapter.
		if (null != data) {
			// 如果data有效
			pendingData.put(download, data);
			download.setDownloadListener(this);
		} else {
			pendingData.remove(download);
			download.setDownloadListener(null);
		}
	}

	/**
	 * Branches are tested in order: flag 1, flag 2, any other flag with progress above zero, any
	 * other flag without progress, and no download. Only the third and fourth call bindDownload,
	 * so only those cells get live updates. The bar is set to GONE first so every branch starts
	 * from the same state.
	 */
	public final void bindView(BaseViewHolder viewHolder, XPSDownloadable download, Object data) {
		ItemHolder holder = (ItemHolder)viewHolder;
		ProgressBar graph = (ProgressBar)holder.itemView.findViewById(R.id.aw);
		graph.setVisibility(View.GONE);
		Button button = (Button)holder.itemView.findViewById(R.id.h);

		// A null download gives stat 0. The later branches still check download for null
		// themselves.
		int stat = (download != null ? download.getDownloadFlag()
									 : 0);
		if (1 == stat) {
			if (isEditMode()) {
				button.setBackgroundResource(R.drawable.l);
				setButtonLabel(button, R.string.aC, data);
			} else {
				button.setBackgroundResource(R.drawable.o);
				setButtonLabel(button, R.string.bh, data);
			}
		} else if (download != null && 2 == download.getDownloadFlag()) {
			int size = download.getDownloadSize();
			int progress = download.getDownloadProgress();
			// Progress is widened to long before multiplying, so large byte counts cannot overflow
			// int; 3,000,000 of 6,000,000 gives 50. If either value is zero, the bar is INVISIBLE,
			// which keeps its space.
			if (size > 0 && progress > 0) {
				graph.setVisibility(View.VISIBLE);
				graph.setProgress((int)((long)progress * 100 / size));
			} else {
				graph.setVisibility(View.INVISIBLE);
			}
			button.setBackgroundResource(R.drawable.m);
			setButtonLabel(button, R.string.aG, data);
		} else if (download != null &&  download.getDownloadProgress() > 0) {
			graph.setVisibility(View.VISIBLE);
			// Without a known size, the bar gets megabytes times 100, so 5,242,880 bytes gives
			// 500.
			if (download.getDownloadSize() > 0)
				graph.setProgress((int)(((long)download.getDownloadProgress() * 100) / download.getDownloadSize()));
			else
				graph.setProgress((int)((long)download.getDownloadProgress() * 100 / 1024 / 1024));
			button.setBackgroundResource(R.drawable.n);
			setButtonLabel(button, R.string.aE, data);
			bindDownload(data, download);
		} else if (download != null) {
			button.setBackgroundResource(R.drawable.m);
			setButtonLabel(button, R.string.aI, data);
			bindDownload(data, download);
		} else {
			button.setBackgroundResource(R.drawable.m);
			setButtonLabel(button, R.string.aD, data);
			button.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * If the data is XPSData with a non-empty "filesize" extension property, that value is
	 * appended in parentheses, so "2MB" adds " (2MB)". Otherwise only the label resource is set.
	 */
	private static void setButtonLabel(Button button, int label, Object data) {
		String size = null;
		if (data instanceof XPSData) {
			JsonPropSet extProps = ((XPSData)data).extProps;
			size = extProps != null ? extProps.getString("filesize") : null;
		}
		if (size != null && size.length() > 0) {
			String sizeText = String.format(" (%s)", size);
			button.setText(button.getResources().getString(label) + sizeText);
		} else {
			button.setText(label);
		}
	}

	/**
	 * 把下载状态刷新到对应的界面
	 */
	private void onDownloadProgress(XPSDownloadable o, int size) {
		// Downloads never registered through bindDownload are ignored here.
		Object data = pendingData.get(o);
		if (null == data)
			return;
		
		// The cell is found only while its view carries this data's tag. A cell that has scrolled
		// away or been rebound to other data is missed, and the event is dropped.
		View v = gridView.findViewWithTag("d_" + data.hashCode());
		if (null == v)
			return;
		
		ProgressBar progress = (ProgressBar)v.findViewById(R.id.aw);
		// The bar is revealed only for a positive value, so a failure (-1) does not show it.
		if (progress.getVisibility() != View.VISIBLE && size > 0)
			progress.setVisibility(View.VISIBLE);
		ImageView flag = (ImageView)v.findViewById(R.id.ac);
		// The branch follows the download's current flag, not which callback fired.
		if (1 == o.getDownloadFlag()) {
			progress.setProgress(100);
			if (null != flag) {
				flag.setImageResource(R.drawable.F);
				flag.setVisibility(View.VISIBLE);
			}
		} else if (2 == o.getDownloadFlag()) {
			if (null != flag) {
				flag.setImageResource(R.drawable.p);
				flag.setVisibility(View.VISIBLE);
			}
		} else {
			// Here the callback's value is the numerator, so 512 of a 1024 total gives 50.
			if (o.getDownloadSize() > 0) {
				progress.setProgress((int)(((long)size * 100) / o.getDownloadSize()));
			} else {
				progress.setProgress((int)((long)size * 100 / 1024 / 1024));
			}
			if (null != flag)
				flag.setVisibility(View.GONE);
		}
		
		TextView suffix = (TextView)v.findViewById(R.id.aJ);
		if (null != suffix) {
			// Sizes of 1024 or more show whole K units, so 5000 shows "4K". Values from 1 to 1023
			// show the raw number, and 0 or less shows a string resource.
			if (o.getDownloadSize() >= 1024)
				suffix.setText((o.getDownloadSize() / 1024) + "K");
			else if (o.getDownloadSize() > 0)
				suffix.setText(String.valueOf(o.getDownloadSize()));
			else
				suffix.setText(R.string.bC);
		}

		// The optional item binder runs again so its own bindings match the new state.
		ItemHolder holder = getHolder(v);
		if(itemBinder != null)
			itemBinder.bindViewHolder(holder, data);
	}
	
	/**
	 * Each callback feeds onDownloadProgress a fixed value: -1 on failure, 100 on finish and 1 on
	 * start. Progress passes its own value.
	 */
	@Override
	public final void downloadFail(XPSDownloadable download, XException e) {
		onDownloadProgress(download, -1);
	}
	
	@Override
	public final void downloadFinish(XPSDownloadable download) {
		onDownloadProgress(download, 100);
	}

	@Override
	public final void downloadProgress(XPSDownloadable download, int progress) {
		onDownloadProgress(download, progress);
	}
	
	@Override
	public final void downloadStart(XPSDownloadable download) {
		onDownloadProgress(download, 1);
	}
}
