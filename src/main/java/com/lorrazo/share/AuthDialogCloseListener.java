/*
 * Closes the auth dialog on click, then reports the cancellation to the dialog's listener.
 */
package com.lorrazo.share;

import android.view.View;

final class AuthDialogCloseListener implements View.OnClickListener {
	final AuthDialog dialog;
	
	AuthDialogCloseListener(AuthDialog dialog){
		this.dialog = dialog;
	}
	
	public final void onClick(View v) {
		this.dialog.dismiss();
		this.dialog.listener.onCancel();
	}
}
