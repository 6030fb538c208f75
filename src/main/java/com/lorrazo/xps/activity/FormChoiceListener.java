/*
 * Opens a searchable option list for a form choice field. The clicked view is saved as pendingView
 * and its field is looked up in viewFields, so FormActivity, set as the callback, knows which view
 * to fill when the dialog reports back under request code 4.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSFormField;
import com.lorrazo.xps.ui.ItemSearchDialog;

final class FormChoiceListener implements View.OnClickListener {
    
    final FormActivity activity;
    
    FormChoiceListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.pendingView = v;
        
        XPSFormField field = (XPSFormField)activity.viewFields.get(v);
        
        ItemSearchDialog dialog = new ItemSearchDialog(activity, field.desc, field.getOptionList());
        dialog.setRequestCode(4);
        dialog.setCallback(activity);
        dialog.show();
    }
}
