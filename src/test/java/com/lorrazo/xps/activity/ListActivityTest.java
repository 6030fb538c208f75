package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

	/** Opens the channel and waits for its list to fill. */
	static ListView openList(String guid, int items) throws Exception {
		Activity activity = Host.open(guid);
		ListView list = (ListView) activity.findViewById(R.id.list);
		shows(list, items);
		return list;
	}

	/** Waits until the list holds the items and has laid them out. */
	static void shows(ListView list, int items) {
		// Waits for an exact count, so it also covers a list shrinking after a search.
		Host.await(() -> rows(list) == items && !list.isLayoutRequested());
	}

	static int rows(ListView list) {
		// Before the first load there is no adapter. Otherwise the count includes headers and
		// footers, so both are subtracted.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The visible texts of a view tree. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Invisible views and everything under them are skipped. Each text is followed by '|', so
		// two texts read "a|b|".
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
			sb.append(((TextView) view).getText()).append('|');
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of the list's row, as the list renders it. */
	static String row(ListView list, int row) {
		// Renders the row fresh from the adapter with no convertView, so rows that are off screen
		// can be read too.
		return texts(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list));
	}

	/** The item the opened screen shows: its channel's child at x_index. */
	static String opened(Activity activity) {
		XPSChannel channel = (XPSChannel) ((BaseActivity) activity).getData();
		return ((XPSData) channel.getChilds().get(activity.getIntent().getIntExtra("x_index", -1))).title;
	}

	static Activity tap(ListView list, int row) throws Exception {
		int position = list.getHeaderViewsCount() + row;
		// Child views are numbered from the first visible position, not from 0.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return Host.next((Activity) list.getContext());
	}

	@Test
	public void latestListsItsArticlesAndOpensTheTappedOne() throws Exception {
		ListView list = openList("latest", 3);
		assertTrue(row(list, 0).startsWith("New bridge opens over the river|"));
		assertTrue(row(list, 2).startsWith("Library extends its opening hours|"));
		Activity article = tap(list, 1);
		assertTrue(article instanceof ArticleActivity);
		assertEquals("Spring festival draws record crowds", opened(article));
	}

	@Test
	public void columnsListTitlesWithTheirColumns() throws Exception {
		ListView list = openList("columns", 2);
		// The column header row has Source and Comments titles.
		assertTrue(texts(list), texts(list).contains("|Source|Comments|"));
		assertEquals("Why the river matters|Opinion|6|", row(list, 0));
		assertEquals("Reading at night", opened(tap(list, 1)));
	}

	@Test
	public void moreLoadsTheNextPage() throws Exception {
		ListView list = openList("latest", 3);
		list.findViewById(R.id.barButton).performClick();
		shows(list, 5);
		assertTrue(row(list, 4).startsWith("Night market returns to the river bank|"));
		// After the last page, the more button is no longer clickable.
		assertFalse(list.findViewById(R.id.barButton).isClickable()); // no page after the last
		// The second page is requested with curpage=2.
		assertTrue(StandInServer.requests().stream().anyMatch(r -> "2".equals(r.params.get("curpage"))));
	}

	@Test
	public void searchListsWhatTheServerFinds() throws Exception {
		ListView list = openList("latest", 3);
		((TextView) list.findViewById(R.id.searchInput)).setText("bridge");
		list.findViewById(R.id.searchButton).performClick();
		shows(list, 1);
		assertTrue(row(list, 0).startsWith("New bridge opens over the river|"));
		assertTrue(StandInServer.requests().stream().anyMatch(r -> "bridge".equals(r.params.get("keyword"))));
	}

	@Test
	public void anEmptySearchAsksForAKeyword() throws Exception {
		ListView list = openList("latest", 3);
		int requests = StandInServer.requests().size();
		// With an empty keyword, the tap sends no request and leaves the 3 rows as they were.
		list.findViewById(R.id.searchButton).performClick();
		assertEquals("Please enter a keyword.", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, StandInServer.requests().size());
		assertEquals(3, rows(list));
	}

	@Test
	public void favoriteIsListedAndDeletedInEditMode() throws Exception {
		XPSService service = Host.sync();
		XPSChannel latest = (XPSChannel) service.getData(1, "latest");
		Host.Result result = new Host.Result();
		latest.open(1, result);
		// The channel is loaded first so that its first article exists before it is made a
		// favorite.
		Host.await(result::done);
		XPSArticle article = (XPSArticle) latest.getChilds().get(0);
		article.addToFavorite();

		ListView list = openList("favorites", 1);
		assertTrue(row(list, 0).contains("New bridge opens over the river|"));
		Activity activity = (Activity) list.getContext();
		activity.findViewById(R.id.navRight).performClick();
		// Header count minus the first visible position is the child index of the first row.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		row.findViewById(R.id.btnEdit).performClick();
		row.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, rows(list));
		assertFalse(article.isFavorite());
	}
}
