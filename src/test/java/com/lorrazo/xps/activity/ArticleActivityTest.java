package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

	/** Opens the channel's list and taps its item, as a reader does. */
	static ArticleActivity open(String channel, int index) throws Exception {
		// The item index excludes headers and footers. The wait and the click both allow for them.
		Activity list = Host.open(channel);
		ListView view = (ListView) list.findViewById(R.id.list);
		// Waits until more than index items are loaded, so the click lands on a real item.
		Host.await(() -> view.getAdapter() != null && view.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount() > index);
		// The click position counts header rows, so item 0 sits at getHeaderViewsCount().
		view.performItemClick(null, view.getHeaderViewsCount() + index, 0);
		ArticleActivity article = (ArticleActivity) Host.next(list);
		// The article counts as open only once its web view has been given HTML.
		Host.await(() -> shown(article) != null);
		return article;
	}

	/** The HTML the article's web view shows. */
	static String shown(WebActivity activity) {
		// Null until data has been loaded with a base URL. Only the latest load is kept.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
		return page == null ? null : page.data;
	}

	/** A horizontal swipe over the view, by the given distance (negative: to the left). */
	static void swipe(View view, float distance) {
		long t = SystemClock.uptimeMillis();
		// A left swipe starts at 300 and a right one at 20, so a 200-pixel swipe ends on screen:
		// 300 - 200 = 100 and 20 + 200 = 220.
		float x = distance < 0 ? 300 : 20, y = 200;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move halfway between down and up, 10 ms after each, so the gesture is seen as motion
		// and not a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + distance / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + distance, y, 0));
	}

	@Test
	public void latestItemShowsItsTextAndTheNextBySwipe() throws Exception {
		ArticleActivity article = open("latest", 0);
		assertTrue(shown(article).contains("New bridge opens over the river"));
		assertTrue(shown(article).contains("fourth bridge opened to traffic"));
		// The title gives the item's position among the channel's three items.
		assertEquals("1 / 3", article.getNavBar().getTitle());

		swipe(article.webView, -200);
		// The next article loads after the swipe, so the test waits for its text.
		Host.await(() -> shown(article).contains("Spring festival draws record crowds"));
		assertEquals("2 / 3", article.getNavBar().getTitle());
	}

	@Test
	public void swipesAndButtonsStopAtTheEnds() throws Exception {
		ArticleActivity article = open("latest", 2);
		View next = article.findViewById(R.id.nextButton), prev = article.findViewById(R.id.prevButton);
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		swipe(article.webView, -200);
		// A left swipe on the last item leaves the index at 2.
		assertEquals(2, article.currentIndex);

		prev.performClick();
		Host.await(() -> shown(article).contains("Spring festival"));
		prev.performClick();
		Host.await(() -> shown(article).contains("New bridge"));
		assertFalse(prev.isEnabled());
		swipe(article.webView, 200);
		assertEquals(0, article.currentIndex);
	}

	@Test
	public void fontSizeCyclesThroughThePinnedSizes() throws Exception {
		ArticleActivity article = open("latest", 0);
		View font = article.findViewById(R.id.fontSizeButton);
		// Each click moves to the next pinned size and applies it to the config and the web view.
		// Four clicks come back to the size the article opened with.
		int[] sizes = {20, 24, 14, 17};
		for (int size : sizes) {
			font.performClick();
			assertEquals(size, XPSService.getInstance().getConfig().getFontSize());
			assertEquals(size, article.webView.getSettings().getDefaultFontSize());
		}
	}

	@Test
	public void favouriteIsKeptInTheFavouritesChannel() throws Exception {
		ArticleActivity article = open("latest", 1);
		article.findViewById(R.id.favoriteButton).performClick();
		// The favourites channel is read back from the service each time. A second click on the
		// same article takes it out again.
		XPSChannel favorites = (XPSChannel) XPSService.getInstance().getData(1, "favorites");
		assertEquals(1, favorites.getChilds().size());
		assertEquals("news-2", ((com.lorrazo.info.XPSData) favorites.getChilds().get(0)).guid);

		article.findViewById(R.id.favoriteButton).performClick();
		favorites = (XPSChannel) XPSService.getInstance().getData(1, "favorites");
		assertEquals(0, favorites.getChilds().size());
	}

	@Test
	public void languageButtonSwitchesTraditionalAndSimplified() throws Exception {
		ArticleActivity article = open("latest", 0);
		// The body holds Traditional text. The button switches it to Simplified, leaves English as
		// it is, and switches back on the next click.
		assertTrue(shown(article).contains("新橋開通，車來車往，鐘聲響起。"));
		View language = article.findViewById(R.id.settingsButton);
		language.performClick();
		assertTrue(shown(article).contains("新桥开通，车来车往，钟声响起。"));
		assertTrue(shown(article).contains("fourth bridge opened to traffic"));
		language.performClick();
		assertTrue(shown(article).contains("新橋開通，車來車往，鐘聲響起。"));
	}

	@Test
	public void commentIsPostedForTheArticleAndListedOnItsPage() throws Exception {
		ArticleActivity article = open("latest", 0);
		String link = ((XPSArticle) article.currentData).link;
		View button = article.findViewById(R.id.comment);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		WebActivity comments = (WebActivity) Host.next(article);
		// The comment page is keyed by the article's link, URL-encoded as the link parameter.
		String page = StandInServer.BASE + "/comment?link=" + URLEncoder.encode(link, "UTF-8");
		Host.await(() -> page.equals(shadowOf(comments.webView).getLastLoadedUrl()));

		comments.getNavBar().getRightButton().performClick();
		// Reuses the form helpers by pointing their form field at the opened form.
		FormActivityTest form = new FormActivityTest();
		form.form = (FormActivity) Host.next(comments);
		Host.await(() -> form.field("comment") != null);
		// An empty comment is refused before anything is posted.
		form.form.getNavBar().getRightButton().performClick();
		assertEquals("Comment is required.", form.message());
		form.type("comment", "Well built");
		form.form.getNavBar().getRightButton().performClick();
		assertEquals("Well built", form.posted().fields.get("comment"));
		assertEquals("Form submitted.", form.message());
		// The POST carries the article's link, which ties the comment to its article.
		assertEquals(link, StandInServer.requests().stream().filter(r -> "POST".equals(r.method) && "/comment".equals(r.path))
				.findFirst().get().params.get("link"));
		// The page is read straight from the server to show the comment is now listed there.
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>Well built</p>"));
		}
	}
}
