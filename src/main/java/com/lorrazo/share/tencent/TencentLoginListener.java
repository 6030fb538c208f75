/*
 * Passes AuthDialog outcomes to the owning handler's listener. A successful result string is
 * parsed into the session's OAuth and saved. A parse failure or a dialog error becomes an
 * XException with code 73728, and a cancel ends with onDone.
 */
package com.lorrazo.share.tencent;

import com.lorrazo.share.AuthListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

/**
 * OAuth对话框监听对象
 *
 */
final class TencentLoginListener implements AuthListener {
	TencentLoginListener(TencentLoginHandler handler) {
		this.handler = handler;
	}
	final TencentLoginHandler handler;
	
	@Override
	public final void onSuccess(String result) {
		XLog.getLog().debug("Tencent LoginDialogListener.onComplete");
		// handler.session must already be set, which promptRetry does before showing the dialog.
		if (handler.session.parseAccessToken(result)) {
			handler.listener.onSubmit();
		} else {
			XLog.getLog().debug("Tencent LoginDialogListener.onError");
			handler.listener.onError(new XException(73728, null));
		}
	}

	@Override
	public final void onError(String error) {
		XLog.getLog().debug("Tencent LoginDialogListener.onError: " + error);
		handler.listener.onError(new XException(73728, error));
	}

	@Override
	public final void onCancel() {
		XLog.getLog().debug("Tencent LoginDialogListener.onCancel()");
		handler.listener.onDone();
	}
}
