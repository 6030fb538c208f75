/*
 * Turns a tap in an option dialog into a form result. The adapter item at the tapped index is
 * passed to FormActivity.onResult with request code 4 and result code 1, which is the same request
 * code the search dialog uses.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

import com.lorrazo.xps.adapter.ItemSpinnerAdapter;

final class OptionSelectListener implements DialogInterface.OnClickListener {
    
    final FormOptionDialogListener owner;
    final ItemSpinnerAdapter adapter;
    
    OptionSelectListener(FormOptionDialogListener o, ItemSpinnerAdapter a) {
        owner = o;
        adapter = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.activity.onResult(4, 1, adapter.getItem(which));
    }

}
