/*
 * Confirms the exit dialog: sets the host's closeServiceOnExit flag, then finishes the host's
 * activity, so the flag is already set when finishing begins.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * 退出对话框确认按钮的监听器：标记退出时关闭服务并结束页面
 *
 */
final class ExitClickListener implements DialogInterface.OnClickListener {

	final ActivityDelegate host;
	
	ExitClickListener(ActivityDelegate host) {
		this.host = host;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		host.closeServiceOnExit = true;
		host.activity.finish();
	}

}
