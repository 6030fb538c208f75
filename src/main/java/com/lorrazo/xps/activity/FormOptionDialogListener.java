/*
 * Opens a choice dialog for a form field when its view is tapped; the dialog lists the field's
 * options and passes taps on them to an option listener.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.view.View;

import com.lorrazo.info.XPSFormField;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ItemSpinnerAdapter;

final class FormOptionDialogListener implements View.OnClickListener {
    
    final FormActivity activity;
    
    FormOptionDialogListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        // The tapped view is recorded on the activity before the dialog opens.
        activity.pendingView = v;
        
        XPSFormField field = (XPSFormField)activity.viewFields.get(v);
        
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
        alt_bld.setTitle(field.desc);
        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(activity);
        adapter.setItems(field.getOptionList());
        // With a null listener, the positive button only dismisses the dialog.
        alt_bld.setPositiveButton(R.string.dialog_positive, null);
        
        alt_bld.setAdapter(adapter, new OptionSelectListener(this, adapter));
        
        AlertDialog alert = alt_bld.create();
        alert.show();
    }
}
