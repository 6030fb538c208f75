/*
 * Starts a login from the keyboard when the editor reports the Go action or IME_NULL.
 */
package com.lorrazo.xps.preference;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {
	final LoginPreference preference;
	
	EditorActionListener(LoginPreference preference) {
		this.preference = preference;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_GO == actionId || actionId == EditorInfo.IME_NULL) {
			preference.doLogin();
		}
		// Returning false leaves the event unconsumed, so the editor's default handling still runs
		// after the login call.
		return false;
	}
	
}
