package com.lorrazo.xps.activity.custom;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.lorrazo.test.Host;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CcmhkHomeTest {

	@Test
	public void hkHomeShowsItsChannelsAsPicturesAndOpensTheTappedOne() throws Exception {
		Activity home = Host.open("hk-home");
		assertTrue(home instanceof CcmhkHome);
		ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.contentLayout)).getChildAt(0);
		assertEquals(2, row.getChildCount());
		// Both channel pictures must be requested from /img/hk- paths before the second one is
		// checked.
		Host.await(() -> StandInServer.requests().stream().filter(e -> e.path.startsWith("/img/hk-")).count() == 2);
		XImageView columns = (XImageView) row.getChildAt(1);
		// The tap comes only once the picture has loaded into the view.
		Host.await(() -> columns.getDrawable() != null);
		columns.performClick();
		assertEquals("HK columns", ((ListActivity) Host.next(home)).getData().title);
	}
}
