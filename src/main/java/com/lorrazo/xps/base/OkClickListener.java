/*
 * Listener for the error dialog's OK button, keeping a reference to the ActivityDelegate given at
 * construction.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * 错误对话框确定按钮的监听器
 *
 */
final class OkClickListener implements DialogInterface.OnClickListener {

	final ActivityDelegate host;

	OkClickListener(ActivityDelegate host) {
		this.host = host;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
