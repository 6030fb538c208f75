package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.TabHost;

import com.lorrazo.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopTabActivityTest {

	@Test
	public void newsFromHomeShowsItsChannelsAsTabsAndOpensTheTappedOne() throws Exception {
		ActivityGroup home = (ActivityGroup) Host.open("home");
		// The home opens on its first tab, the News channel.
		TopTabActivity news = (TopTabActivity) home.getCurrentActivity();
		assertEquals("News", news.getData().title);
		// The tab labels, each followed by "|": the three child channels in order.
		assertEquals("Latest|Sections|Columns|", ListActivityTest.texts(news.getTabHost().getTabWidget()));
		assertEquals("Latest", ((ListActivity) news.getCurrentActivity()).getData().title);
		// Tapping tab 1 makes the second channel's activity the current one.
		news.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		Activity sections = news.getCurrentActivity();
		assertTrue(sections instanceof GroupListActivity);
		assertEquals("Sections", ((GroupListActivity) sections).getData().title);
	}
}
