/*
 * Maps a click in the grouped channel list to a child channel by its row id and launches that
 * child. Positions are used only to reject header rows.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;

import java.util.List;

final class GroupListItemClickListener implements AdapterView.OnItemClickListener {

    final GroupListActivity activity;

    GroupListItemClickListener(GroupListActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List groups = ((XPSChannel) activity.getData()).getChilds();
        // Header rows shift positions, so a click on a header gives a negative value and is
        // ignored.
        position -= activity.listView.getHeaderViewsCount();
        if (position < 0) {
            return;
        }
        // Checks each group's children for the clicked id. The first group that contains it wins,
        // and nothing happens if no group matches.
        for (Object group : groups) {
            XPSChannel xpschannel = (XPSChannel) group;
            int childIndex = xpschannel.getChilds().indexById((int) id);
            if (childIndex >= 0) {
                XPSDataIntent intent = XPSDataIntent.fromChild(activity, xpschannel, childIndex);
                // fromChild can give null, and then the click does nothing.
                if (intent != null) {
                    intent.launch(activity);
                }
                return;
            }
        }
    }
}
