/*
 * Opens the tapped list row as a data screen for the activity's channel.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;

final class WP7ItemClickListener implements AdapterView.OnItemClickListener {
  
  final WP7Activity activity;
  
  WP7ItemClickListener(WP7Activity activity) {
    this.activity = activity;
  }

	/** 点数据 */
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
		Adapter adapter = adapterView.getAdapter();
		int position = row;
		// A sub adapter's row is first mapped to its item position, and both paths then go through
		// the activity adapter's getItemIndex to get the index passed on.
		if (adapter instanceof XSubAdapter) {
			position = ((XSubAdapter) adapter).getItemPosition(row);
			position = activity.adapter.getItemIndex(position);
		} else {
			position = activity.adapter.getItemIndex(row);
		}
		// The activity's data must be an XPSChannel, or this cast throws.
		XPSDataIntent i = new XPSDataIntent(activity, (XPSChannel) activity.getData(), position);
		i.launch(activity);
	}
}
