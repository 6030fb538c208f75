/*
 * Shares text through a chooser of ACTION_SEND intents limited to the WeChat package. No login or
 * auth URL is involved, so canSend is always true and a retry simply submits again.
 */
package com.lorrazo.share.tencent;

import android.content.Intent;

import com.lorrazo.share.ShareProvider;
import com.lorrazo.xlib.util.XException;

/**
 * 分享到微信：把文字交给微信（com.tencent.mm）发送，分享在外部完成
 */
public final class WeixinProvider extends ShareProvider {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean canSend() {
		return true;
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

	/**
	 * 无需登录，直接重新发送
	 */
	@Override
	public void promptRetry() {
		listener.onSubmit();
	}

	@Override
	public boolean submit() throws XException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.tencent.mm");
		intent.putExtra(Intent.EXTRA_TEXT, getText());
		context.startActivity(Intent.createChooser(intent, getTitle()));
		// Returns false because the send is completed in WeChat, outside this app.
		return false;
	}
}
