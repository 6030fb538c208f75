/*
 * Opens a date/time picker for a form field, seeded with the field's option value. The view is
 * saved as pendingView first, so FormActivity, as the callback, can tell which view the picked
 * value belongs to.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSFormField;
import com.lorrazo.xps.ui.DateTimeDialog;

final class FormLookupListener implements View.OnClickListener {
    
    final FormActivity activity;
    
    FormLookupListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.pendingView = v;
        
        XPSFormField field = (XPSFormField)activity.viewFields.get(v);
        DateTimeDialog dialog = new DateTimeDialog(activity, field.option);
        dialog.setDefaultType();
        dialog.setCallback(activity);
        dialog.show();
    }
}
