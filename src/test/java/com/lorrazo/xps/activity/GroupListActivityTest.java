package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

	/** The banner's title once it shows the text, after paging the banner by the given pages. */
	static void bannerShows(Activity activity, int pages, String title) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.photoPager);
		pager.setCurrentItem(pager.getCurrentItem() + pages);
		TextView shown = (TextView) activity.findViewById(R.id.title);
		Host.await(() -> title.equals(shown.getText().toString()));
	}

	/** Taps the banner's page of the item at the index and waits for the screen it opens. */
	static Activity tapBanner(Activity activity, int index) throws Exception {
		Host.tapPage((ViewPager) activity.findViewById(R.id.photoPager), index);
		return Host.next(activity);
	}

	@Test
	public void sectionsListEachGroupWithItsArticlesAndOpenTheTappedOne() throws Exception {
		Activity sections = Host.open("sections");
		ListView list = (ListView) sections.findViewById(R.id.list_view);
		Host.await(() -> list.getCount() == 7 && !list.isLayoutRequested());
		assertTrue(ListActivityTest.row(list, 0).startsWith("City|"));
		assertTrue(ListActivityTest.row(list, 1).startsWith("New bus lines for the east side|"));
		assertTrue(ListActivityTest.row(list, 3).startsWith("Sport|"));
		assertTrue(ListActivityTest.row(list, 5).startsWith("Marathon route announced|"));
		list.performItemClick(null, 6, list.getItemIdAtPosition(6));
		assertEquals("Marathon route announced", ListActivityTest.opened(Host.next(sections)));

		bannerShows(sections, 0, "The new bridge");
		bannerShows(sections, 1, "Spring festival");
		// the banner's dots are drawn over the white background the banner gives them
		Canvas canvas = new Canvas();
		sections.findViewById(R.id.pageIndicator).draw(canvas);
		assertEquals(Color.WHITE, shadowOf(canvas).getDrawnRect(0).paint.getColor());
		assertEquals("Spring festival", ListActivityTest.opened(tapBanner(sections, 1)));
	}
}
