/*
 * Toggles the list adapter's edit mode and relabels the nav bar's right button as edit or done.
 * Unlike the grid listener, it changes the text rather than the icon and does not redraw the rows.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.R;

final class ListEditModeClickListener implements View.OnClickListener {

    final ListActivity activity;

    ListEditModeClickListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        boolean flag = !activity.adapter.isEditMode();
        activity.adapter.setEditMode(flag);
        int i = flag ? R.string.editDone : R.string.edit;
        activity.getNavBar().setRightButton(activity.getResources().getString(i), R.drawable.navButtonBackground);
    }
}
