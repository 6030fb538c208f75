package com.lorrazo.xps.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.AdapterView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverFlowActivityTest {

	@Test
	public void galleryTitlesTheSelectedPictureAndOpensTheTappedOne() throws Exception {
		Activity gallery = Host.open("gallery");
		AdapterView<?> flow = (AdapterView<?>) gallery.findViewById(R.id.O);
		Host.await(() -> "Bridge at dawn".equals(PictureActivityTest.text(gallery, R.id.aS)));
		assertEquals(3, flow.getCount());
		// Selecting only moves the gallery. Nothing opens until performItemClick.
		flow.setSelection(2);
		Host.await(() -> "Harbour at night".equals(PictureActivityTest.text(gallery, R.id.aS)));
		flow.performItemClick(null, 2, 0);
		Activity reader = Host.next(gallery);
		assertTrue(reader instanceof ImageReader);
		// The reader opens at the tapped picture, not the first.
		assertEquals("Harbour at night", ListActivityTest.opened(reader));
	}
}
