/*
 * Opens the channel item behind a tapped grid cell: the clicked position becomes an item index
 * through the square adapter, and a data intent for the activity's channel and that index is
 * launched.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;

final class SquaresItemClickListener implements AdapterView.OnItemClickListener {

    final SquaresActivity activity;

    SquaresItemClickListener(SquaresActivity activity){
        this.activity = activity;
    }

    public final void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        Adapter adapt = parent.getAdapter();
        int index;
        // When the list is wrapped in an XSubAdapter, the outer position is first translated to
        // the inner one; either way getData() must be an XPSChannel.
        if (adapt instanceof XSubAdapter) {
            int pos = ((XSubAdapter) adapt).getItemPosition(position);
            index = activity.squareAdapter.getItemIndex(pos);
        } else
            index = activity.squareAdapter.getItemIndex(position);

        XPSDataIntent intent = new XPSDataIntent(activity,
                (XPSChannel) activity.getData(), index);
        intent.launch(activity);
    }
}
