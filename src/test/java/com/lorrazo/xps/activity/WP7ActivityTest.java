package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.custom.CcmhkHome;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WP7ActivityTest {

	@Test
	public void servicesShowTilesInPagesAndOpenTheTappedOne() throws Exception {
		WP7Activity services = (WP7Activity) Host.open("services");
		// The services' tiles take two pages, and the first holds 4 of them.
		Host.await(() -> services.pages.size() == 2);
		GridView first = (GridView) services.pages.get(0), second = (GridView) services.pages.get(1);
		assertEquals(4, first.getCount());
		assertEquals("Feedback|", SquaresActivityTest.cell(first, 0));
		assertEquals("City home|", SquaresActivityTest.cell(first, 3));
		assertEquals("HK home|", SquaresActivityTest.cell(second, 0));
		((ViewPager) services.findViewById(R.id.pager)).setCurrentItem(1);
		// The page index counts from 1, so pager item 1 reads "2".
		assertEquals("2", ((TextView) services.findViewById(R.id.pageIndex)).getText().toString());
		second.performItemClick(null, 0, 0);
		Activity home = Host.next(services);
		assertTrue(home instanceof CcmhkHome);
		assertEquals("HK home", ((CcmhkHome) home).getData().title);

		// a refresh that brings fewer tiles drops the second page
		List<IXData> tiles = ((XPSChannel) services.getData()).getChilds();
		// The first 4 tiles fit on one page, so the refresh leaves the pager with one page.
		tiles.subList(4, tiles.size()).clear();
		services.dataDidFinish(0);
		assertEquals(1, ((ViewPager) services.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void withoutUiParamsTheTilesShowInOneGrid() throws Exception {
		XPSService service = Host.sync();
		XPSChannel channel = (XPSChannel) service.getData(1, "services");
		// Without uiParams the activity shows all the tiles in one grid instead of pages.
		channel.uiParams = null;
		Activity services = Host.launch(new XPSDataIntent(service.getContext(), channel));
		GridView grid = (GridView) services.findViewById(R.id.grid);
		// All 5 tiles sit in the one grid, where the pages split them 4 and 1.
		Host.await(() -> grid.getCount() == 5);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("Weibo|", SquaresActivityTest.cell(grid, 2));
	}
}
