/*
 * Saves the signature to the owner's savePath, dismisses the dialog, then reports a null result.
 */
package com.lorrazo.xps.ui;

import android.view.View;

final class SignatureButtonListener implements View.OnClickListener {
    
	final SignatureDialog owner;
	SignatureButtonListener(SignatureDialog owner){
		this.owner = owner;
	}
	@Override
	public void onClick(View v) {
		owner.signView.saveBitmap(owner.savePath);
		owner.dismiss();
		owner.sendResult(null);
	}
}
