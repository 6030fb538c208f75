/*
 * Submits the form through FormActivity.submitForm when the confirm view is clicked.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class FormConfirmListener implements View.OnClickListener {
    
    final FormActivity activity;
    
    FormConfirmListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.submitForm();
    }
}
