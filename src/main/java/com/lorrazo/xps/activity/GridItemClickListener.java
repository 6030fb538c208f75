/*
 * Opens the item behind a tapped grid cell. Cells from a download adapter go to the grid
 * activity's PDF article handling. All other cells become a data intent into the activity's
 * current channel, using an item index that the adapter maps from the position.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.adapter.GridDownloadAdapter;
import com.lorrazo.xps.adapter.ItemAdapter;

final class GridItemClickListener implements AdapterView.OnItemClickListener {

    final GridActivity activity;

    GridItemClickListener(GridActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        ItemAdapter itemadapter = (ItemAdapter) adapterview.getAdapter();
        int j = itemadapter.getItemIndex(i);
        if (itemadapter instanceof GridDownloadAdapter) {
            XPSArticle xpsarticle = (XPSArticle) itemadapter.getItemData(i);
            GridActivity.handlePdfArticle(activity, xpsarticle);
            return;
        }
        XPSDataIntent xpsdataintent;
        // When a sub adapter is set, cells from any other adapter are offset by 8. For example,
        // index 2 in the main grid becomes item 10 of the channel.
        if (activity.subAdapter != null) {
            if (activity.subAdapter != itemadapter) {
                j += 8;
            }
            xpsdataintent = new XPSDataIntent(activity, (XPSChannel) activity.getData(), j);
        } else {
            xpsdataintent = new XPSDataIntent(activity, (XPSChannel) activity.getData(), j);
        }
        xpsdataintent.launch(activity);
    }
}
