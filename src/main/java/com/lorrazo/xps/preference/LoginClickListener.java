/*
 * Click handler that passes every tap straight to the login preference's doLogin, whatever view
 * was clicked.
 */
package com.lorrazo.xps.preference;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	final LoginPreference preference;
	
	LoginClickListener(LoginPreference preference) {
		this.preference = preference;
	}
	
	@Override
	public final void onClick(View v) {
		preference.doLogin();
	}

}
