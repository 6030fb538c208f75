/*
 * Handles a tap on a FormActivity row by storing the row's icon view in pendingView, then opening
 * the context menu for that row.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.R;

final class FormMenuClickListener implements View.OnClickListener {
    final FormActivity activity;
    
    FormMenuClickListener(FormActivity a) {
        this.activity = a;
    }
    
    @Override
    public final void onClick(View theV) {
        this.activity.pendingView = theV.findViewById(R.id.icon);
        this.activity.openContextMenu(theV);
    }
}
