/*
 * Opens the list activity's context menu, anchored on its list view, when the attached view is
 * clicked.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class ListContextMenuClickListener implements View.OnClickListener {

    final ListActivity activity;

    ListContextMenuClickListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.openContextMenu(activity.listView);
    }
}
