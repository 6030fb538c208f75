/*
 * Shared click handler for the launch screen. It first hides the soft keyboard, then dispatches on
 * the clicked view's id to open the registration page, submit the login or show the account
 * dialog. Other ids do nothing beyond the keyboard step.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.R;

final class LaunchClickListener implements View.OnClickListener {

    final Launch launch;

    LaunchClickListener(Launch launch) {
        this.launch = launch;
    }

    public final void onClick(View view) {
        InputMethodManager inputmethodmanager = (InputMethodManager) launch.getSystemService("input_method");
        if (inputmethodmanager.isActive()) {
            Object obj = launch.getCurrentFocus();
            // With nothing focused, the decor view still supplies a window token, so the keyboard
            // can be hidden.
            if (obj == null) {
                obj = launch.getWindow().peekDecorView();
            }
            if (obj != null) {
                // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
                inputmethodmanager.hideSoftInputFromWindow(((View) (obj)).getWindowToken(), 2);
            }
        }
        if (R.id.register_button == view.getId()) {
            String s = null;
            Object obj1 = view.getTag();
            // A tag on the register button overrides the configured apply URL.
            if (obj1 != null) {
                s = ((Object) (obj1)).toString();
            }
            if (s == null) {
                s = XPSService.getInstance().getConfig().getApplyUrl();
            }
            Uri uri = Uri.parse(s);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Request code 1 identifies this launch when the result returns to onActivityResult.
            launch.startActivityForResult(intent, 1);
            return;
        }
        if (R.id.submit_button == view.getId()) {
            launch.submitLogin(1);
            return;
        }
        if (R.id.account_button == view.getId()) {
            launch.showDialog(-1);
            return;
        }
    }
}
