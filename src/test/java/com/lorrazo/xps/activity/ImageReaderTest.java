package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {

	@Test
	public void galleryItemOpensThePhotoPagerWhichPagesThroughTheImages() throws Exception {
		XPSService service = Host.sync();
		XPSChannel gallery = (XPSChannel) service.getData(1, "gallery");
		Host.Result result = new Host.Result();
		// The channel is opened and the test waits for it first, so index 1 refers to a loaded
		// child.
		gallery.open(1, result);
		Host.await(result::done);
		// as the gallery's CoverFlowClickListener opens its second item
		ImageReader reader = (ImageReader) Host.launch(XPSDataIntent.fromChild(service.getContext(), gallery, 1));
		Host.await(() -> reader.photoPager.count() == 3);
		// The counter is 1-based, so child index 1 shows "2/3".
		assertEquals("2/3", reader.indexView.getText().toString());
		assertEquals("Festival lanterns", reader.titleView.getText().toString());

		ViewPager pager = (ViewPager) reader.findViewById(R.id.photoPager);
		// Waits for the current picture before paging, so the page change is not lost while the
		// pager fills.
		Host.await(() -> PictureActivityTest.showsPicture(pager, 1));
		pager.setCurrentItem(pager.getCurrentItem() + 1); // where a swipe to the left ends
		Host.await(() -> PictureActivityTest.showsPicture(pager, 2));
		assertEquals("3/3", reader.indexView.getText().toString());
		assertEquals("Harbour at night", reader.titleView.getText().toString());
		assertEquals("photo-3", ((XPSData) reader.currentData).guid);
	}
}
