/*
 * Listener for the exit dialog's cancel button, keeping the ActivityDelegate it was constructed
 * with.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * 退出对话框取消按钮的监听器
 *
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	
	final ActivityDelegate host;
	
	CancelClickListener(ActivityDelegate host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
