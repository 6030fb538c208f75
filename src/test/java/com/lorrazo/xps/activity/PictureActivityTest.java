package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {

	/**
	 * Reads the view's text as a plain string; the view with this id must be a TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the pager's page of the item holds the stand-in's 48-pixel picture, not the placeholder. */
	static boolean showsPicture(ViewPager pager, int index) {
		// Pages are found by the item index set as their tag, so false while the page is not made
		// yet or still shows the placeholder drawable.
		ImageView page = (ImageView) pager.findViewWithTag(index);
		return page != null && page.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 48;
	}

	@Test
	public void picturesPageThroughTheirTitlesAndATapPlaysThePictureVideo() throws Exception {
		Activity pictures = Host.open("pictures");
		Host.await(() -> "1/3".equals(text(pictures, R.id.page_number)));
		assertEquals("Bridge at dawn", text(pictures, R.id.title));
		ViewPager pager = (ViewPager) pictures.findViewById(R.id.photo_pager);
		Host.await(() -> showsPicture(pager, 0));
		pager.setCurrentItem(3); // the pager has a placeholder page at each end
		// Pager item 3 is picture index 2, so the counter reads 3/3 and the page tagged 2 holds
		// the picture.
		Host.await(() -> "3/3".equals(text(pictures, R.id.page_number)) && showsPicture(pager, 2));
		assertEquals("Harbour at night", text(pictures, R.id.title));
		// The tap goes to the picture's own page and opens the media activity with that picture's
		// video link.
		pager.findViewWithTag(2).performClick();
		Activity media = Host.next(pictures);
		assertTrue(media instanceof MediaActivity);
		assertTrue(((MediaActivity) media).getData().link.endsWith("/media/harbour-clip.m3u8"));
	}
}
