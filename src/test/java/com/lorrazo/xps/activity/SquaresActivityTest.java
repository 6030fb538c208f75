package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.custom.ZhgdHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquaresActivityTest {

	/** The first page of the squares, once it shows the channel's items. */
	static GridView page(Activity squares, int items) {
		ViewPager pager = (ViewPager) squares.findViewById(R.id.pager);
		// Waits until the first page exists and shows exactly this many items; any other count
		// keeps it waiting.
		Host.await(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getCount() == items);
		return (GridView) pager.getChildAt(0);
	}

	static String cell(GridView grid, int index) {
		// Makes a fresh view for the cell and joins its texts, each followed by "|", e.g.
		// "Pictures|".
		return ListActivityTest.texts(grid.getAdapter().getView(index, null, grid));
	}

	@Test
	public void discoverShowsItsChannelsAsSquaresAndOpensTheTappedOne() throws Exception {
		Activity discover = Host.open("discover");
		GridView grid = page(discover, 5);
		assertEquals("Pictures|", cell(grid, 0));
		assertEquals("Audio and video|", cell(grid, 2));
		// Position 2 is the third square, Audio and video.
		grid.performItemClick(null, 2, 0);
		Activity media = Host.next(discover);
		assertTrue(media instanceof ListActivity);
		assertEquals("Audio and video", ((ListActivity) media).getData().title);

		GroupListActivityTest.bannerShows(discover, 0, "The new bridge");
		GroupListActivityTest.bannerShows(discover, 1, "Spring festival");
		assertEquals("Spring festival", ListActivityTest.opened(GroupListActivityTest.tapBanner(discover, 1)));

		// a refresh with fewer squares, then one with all again, shows them all
		List<IXData> squares = ((XPSChannel) ((SquaresActivity) discover).getData()).getChilds();
		// A copy, so the dropped squares can be put back in their order.
		List<IXData> all = new ArrayList<>(squares);
		// Leaves the first 2 of the 5 squares in the channel's own list, which the activity shows.
		squares.subList(2, squares.size()).clear();
		((SquaresActivity) discover).dataDidFinish(0);
		squares.addAll(all.subList(2, all.size()));
		((SquaresActivity) discover).dataDidFinish(0);
		// All 5 squares show again, so the grid follows the list when it grows back, not only when
		// it shrinks.
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void cityHomeShowsItsChannelsAndOpensTheTappedOne() throws Exception {
		Activity home = Host.open("city-home");
		assertTrue(home instanceof ZhgdHome);
		GridView grid = page(home, 2);
		assertEquals("City news|", cell(grid, 0));
		assertEquals("City sport|", cell(grid, 1));
		grid.performItemClick(null, 1, 0);
		assertEquals("City sport", ((ListActivity) Host.next(home)).getData().title);
	}
}
