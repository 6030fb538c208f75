/*
 * Fetches the provider's authorization URL into the dialog and loads it in its web view, or closes
 * the dialog and reports an error.
 */
package com.lorrazo.share;

final class AuthDialogStarter implements Runnable {
	
	final AuthDialog dialog;
	
	AuthDialogStarter(AuthDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void run() {
		this.dialog.currentUrl = this.dialog.provider.getAuthUrl();
		if(this.dialog.currentUrl!=null){
			this.dialog.webView.loadUrl( this.dialog.currentUrl );
		}else{
			// A null URL ends the flow here, and the listener gets a fixed error message.
			this.dialog.dismiss();
			this.dialog.listener.onError("No authorization URL");
		} 
	}
}
