package com.lorrazo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.account.ShareDataSource;
import com.lorrazo.share.weibo.WeiboSession;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.base.BaseActivity;
import com.weibo.net.Weibo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** Signed out, as a fresh install: the SDK's and the session's singletons outlive a test (after the sync: the SDK reads url-share). */
	@Before
	public void setUp() throws Exception {
		signedOut();
	}

	public static void signedOut() throws Exception {
		Host.sync();
		// Both singletons keep a session from an earlier test unless cleared.
		ReflectionHelpers.setStaticField(WeiboSession.class, "instance", null);
		ReflectionHelpers.setStaticField(Weibo.class, "instance", null);
		// Launch is not run here, so the data source is registered by hand.
		XPSChannel.registerDataSource(17, ShareDataSource.class); // as Launch does
	}

	/** Answers the sign-in page the open AuthDialog shows, as the user taps Approve (or Deny with "&deny=1"). */
	public static void approve(String deny) throws Exception {
		// The WebView must have loaded a URL, since the /authorize address is taken from it.
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AuthDialog && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf(((AuthDialog) ShadowDialog.getLatestDialog()).webView).getLastLoadedUrl() != null);
		WebView web = ((AuthDialog) ShadowDialog.getLatestDialog()).webView;
		// The server answers /approve with a redirect. Redirects are not followed, so the Location
		// header, the callback address, can be handed to the WebView's client the way a real
		// WebView would.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl().replace("/authorize", "/approve") + deny)
				.openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		c.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
	}

	public static void approve() throws Exception {
		approve("");
	}

	/** Opens the Weibo channel, signs in when asked and opens its first status (in WeiboReader). */
	public static Activity openStatus() throws Exception {
		// The channel asks to sign in on open; the reader opens only once the list has statuses
		// and the nav bar is idle.
		Activity list = Host.open("weibo");
		approve();
		XPSChannel channel = (XPSChannel) ((BaseActivity) list).getData();
		Host.await(() -> channel.getChilds().size() > 0);
		Activity reader = Host.launch(new XPSDataIntent(list, channel, 0));
		Host.await(() -> !((BaseActivity) reader).getNavBar().isBusy());
		return reader;
	}

	/** Opens the first article of "latest". */
	static Activity openArticle() throws Exception {
		Activity list = Host.open("latest");
		XPSChannel channel = (XPSChannel) ((BaseActivity) list).getData();
		Host.await(() -> channel.getChilds().size() > 0);
		return Host.launch(new XPSDataIntent(list, channel, 0));
	}

	/** Taps the article's share button and picks the target in the menu; returns the share screen. */
	static ShareActivity share(Activity article, String target) throws Exception {
		article.findViewById(R.id.shareButton).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Every item whose title matches is clicked. With no match nothing is clicked, and
		// Host.next times out.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (target.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		return (ShareActivity) Host.next(article);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ShareServer.Status last() {
		// The newest recorded status. With none recorded, size minus one is -1 and get throws.
		return ShareServer.statuses().get(ShareServer.statuses().size() - 1);
	}

	@Test
	public void articleSharedToWeiboAfterSignInShowsInTheTimeline() throws Exception {
		ShareActivity share = share(openArticle(), "Sina Weibo");
		String text = text(share, R.id.contentText);
		// The text is passed as the failure message, so a mismatch shows it.
		assertTrue(text, text.startsWith("New bridge opens over the river http://"));
		share.findViewById(R.id.sendButton).performClick();
		approve();
		Host.await(share::isFinishing);
		assertEquals(share.getString(R.string.shareSuccess), ShadowToast.getTextOfLatestToast());
		// Service, type and text are compared as one string, so a failure shows all three.
		assertEquals("weibo post " + text, last().service + " " + last().type + " " + last().text);

		Activity timeline = Host.launch(new XPSDataIntent(share, XPSService.getInstance().getData(1, "weibo")));
		XPSChannel weibo = (XPSChannel) ((BaseActivity) timeline).getData();
		// More than one status is awaited, and the shared one is expected first.
		Host.await(() -> weibo.getChilds().size() > 1);
		assertEquals(text, ((XPSArticle) weibo.getChilds().get(0)).title);
	}

	@Test
	public void aTokenTheServiceNoLongerTakesAsksToSignInAgainThenPosts() throws Exception {
		Activity article = openArticle();
		ShareActivity share = share(article, "Sina Weibo");
		share.findViewById(R.id.sendButton).performClick();
		approve();
		Host.await(share::isFinishing);
		// The server forgets the token, so the next post is refused and sign-in is asked again.
		ShareServer.clear(); // the service forgets the token (expired or revoked)

		ShareActivity again = share(article, "Sina Weibo");
		again.findViewById(R.id.sendButton).performClick();
		approve();
		Host.await(again::isFinishing);
		assertEquals(text(again, R.id.contentText), last().text);
	}

	@Test
	public void theSameTextTwiceIsRefusedAndTheScreenStaysOpen() throws Exception {
		Activity article = openArticle();
		ShareActivity share = share(article, "Sina Weibo");
		share.findViewById(R.id.sendButton).performClick();
		approve();
		Host.await(share::isFinishing);
		int posted = ShareServer.statuses().size();

		ShareActivity again = share(article, "Sina Weibo");
		again.findViewById(R.id.sendButton).performClick();
		// The text is identical to the first post, so the service refuses it. The test waits for
		// the error toast.
		Host.await(() -> again.getString(R.string.shareErrorToast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// After a refusal the screen stays open with its send button enabled again.
		assertTrue(again.findViewById(R.id.sendButton).isEnabled());
		assertEquals(posted, ShareServer.statuses().size());
	}

	@Test
	public void deniedSignInClosesTheScreenWithoutPosting() throws Exception {
		ShareActivity share = share(openArticle(), "Sina Weibo");
		int posted = ShareServer.statuses().size();
		share.findViewById(R.id.sendButton).performClick();
		approve("&deny=1");
		Host.await(share::isFinishing);
		assertEquals(posted, ShareServer.statuses().size());
	}

	@Test
	public void aCommentOverTheLimitIsCutAndTheCounterCountsDown() throws Exception {
		Activity reader = openStatus();
		reader.findViewById(R.id.toolbar).findViewById(R.id.comment).performClick();
		ShareActivity share = (ShareActivity) Host.next(reader);
		// The counter shows the characters left, from 140. "Nice" is 4 characters, leaving 136.
		assertEquals("140", text(share, R.id.counter));
		EditText box = (EditText) share.findViewById(R.id.contentText);
		box.setText("Nice");
		assertEquals("136", text(share, R.id.counter));
		// 150 characters of 'x' on top of 4 makes 154, which is cut to 140, leaving 0.
		box.append(new String(new char[150]).replace('\0', 'x'));
		assertEquals(140, box.length());
		assertEquals("0", text(share, R.id.counter));

		share.findViewById(R.id.sendButton).performClick();
		Host.await(share::isFinishing);
		// What is posted is the cut text.
		assertEquals("comment " + box.getText(), last().type + " " + last().text);
	}
}
