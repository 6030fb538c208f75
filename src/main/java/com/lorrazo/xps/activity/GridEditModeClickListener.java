/*
 * Flips the grid adapter's edit flag on each click, shows the done icon while editing and the edit
 * icon otherwise, then redraws every cell so cells already on screen pick up the new mode.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.R;

final class GridEditModeClickListener implements View.OnClickListener {

    final GridActivity activity;

    GridEditModeClickListener(GridActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        boolean flag = !activity.adapter.isEditMode();
        activity.adapter.setEditMode(flag);
        int iconId = flag ? R.drawable.editDoneIcon : R.drawable.editIcon;
        activity.getNavBar().setRightButton(null, iconId);
        activity.adapter.notifyDataSetChanged();
    }
}
