/*
 * Dialog button handler whose every click simply dismisses the dialog, whichever button was
 * pressed.
 */
package com.lorrazo.xps.support;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	private final XWIntegration owner;
	DismissListener(XWIntegration owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
