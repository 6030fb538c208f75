/*
 * Does the same as the confirm listener: any click submits the form through
 * FormActivity.submitForm.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class FormSubmitListener implements View.OnClickListener {
    
    final FormActivity activity;
    
    FormSubmitListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.submitForm();
    }
}
