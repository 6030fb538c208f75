/*
 * Opens the tapped list row as a data intent into the current channel.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;

final class ListItemClickListener implements AdapterView.OnItemClickListener {

    final ListActivity activity;

    ListItemClickListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        // Header rows are subtracted before the adapter maps the row to an item index. With one
        // header, row 3 becomes adapter position 2.
        int j = activity.adapter.getItemIndex(i - activity.listView.getHeaderViewsCount());
        XPSDataIntent xpsdataintent = new XPSDataIntent(activity, (XPSChannel) activity.getData(), j);
        xpsdataintent.launch(activity);
    }
}
