package com.lorrazo.lib;

import static org.junit.Assert.*;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPSServiceTest {

	@Test
	public void syncStoresTheAppsChannels() throws Exception {
		XPSService service = Host.sync();
		// These values come from the sample app's config that the sync fetched.
		assertEquals(11, service.getHomeChannel().uiType);
		XPSChannel news = (XPSChannel) service.getData(1, "news");
		assertEquals("News", news.title);
		assertEquals(3, news.getChilds().size());
	}
}
