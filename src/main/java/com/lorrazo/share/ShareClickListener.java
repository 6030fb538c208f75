/*
 * Send-button handler: if the provider can send, it marks the nav bar busy, disables the button
 * and starts ShareTask; otherwise it marks busy and lets the provider prompt a retry.
 */
package com.lorrazo.share;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	
	final ShareActivity activity;
	
	ShareClickListener(ShareActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(View v) { 	
		if(this.activity.provider.canSend()){
			this.activity.getNavBar().setBusy(true); 
			v.setEnabled( false );
			// 发送页面
			new ShareTask(this.activity).execute(new ShareActivity[]{this.activity});
		}else{
			// 无法发送时提示用户重试
			this.activity.getNavBar().setBusy( true );
			this.activity.provider.promptRetry();
		}
	}
}
