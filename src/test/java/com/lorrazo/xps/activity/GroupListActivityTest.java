package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

	@Test
	public void sectionsListEachGroupWithItsArticlesAndOpenTheTappedOne() throws Exception {
		Activity sections = Host.open("sections");
		ListView list = (ListView) sections.findViewById(ViewIds.list_view);
		Host.await(() -> list.getCount() == 6 && !list.isLayoutRequested());
		assertTrue(ListActivityTest.row(list, 0).startsWith("City|"));
		assertTrue(ListActivityTest.row(list, 1).startsWith("New bus lines for the east side|"));
		assertTrue(ListActivityTest.row(list, 3).startsWith("Sport|"));
		assertTrue(ListActivityTest.row(list, 5).startsWith("Marathon route announced|"));
		list.performItemClick(null, 5, list.getItemIdAtPosition(5));
		assertEquals("Marathon route announced", ListActivityTest.opened(Host.next(sections)));
	}
}
