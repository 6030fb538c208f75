package com.lorrazo.share.twitter;

import android.content.Intent;
import android.net.Uri;

import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareProvider;
import com.lorrazo.xlib.util.XException;

import java.net.URLEncoder;

/**
 * 分享到Twitter：在浏览器中打开发推页面（intent/tweet?text=），分享在外部完成
 */
public final class TwitterProvider extends ShareProvider {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean canSend() {
		return TwitterShare.getInstance().isReady();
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
		String base = XPSService.getInstance().getConfig().getStrConfig("url-share");
		try {
			// A non-empty url-share config is used as the base plus "twitter/", so the base must
			// end with its own slash. The text is URL-encoded as UTF-8.
			String url = (base != null && base.length() > 0 ? base + "twitter/" : "https://twitter.com/")
					+ "intent/tweet?text=" + URLEncoder.encode(getText(), "UTF-8");
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			// Any failure, including no app able to open the URL, is raised as UNKNOWN.
			throw new XException(XException.UNKNOWN, e.getMessage());
		}
		// Always returns false, because the post is finished in the browser.
		return false;
	}
}
