/*
 * Opens a signature dialog for a form field. The clicked view's parent is kept in the activity's
 * pendingView, and the dialog, which writes to sign.png in the configured cache path, reports back
 * to the activity with request code 3.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.ui.SignatureDialog;

final class SignClickListener implements View.OnClickListener {
    final FormActivity activity;
    
    SignClickListener(FormActivity a) {
        this.activity = a;
    }
    
    @Override
    public final void onClick(View v) {
        activity.pendingView = (View)v.getParent();
        final String fn = XPSService.getInstance().getConfig().getCachePath() + "sign.png";
        SignatureDialog sd = new SignatureDialog(activity, fn);
        sd.setRequestCode(3);
        sd.setCallback(activity);
        sd.show();
    }
}
