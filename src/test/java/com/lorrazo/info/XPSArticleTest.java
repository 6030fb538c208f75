package com.lorrazo.info;

import static org.junit.Assert.*;

import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPSArticleTest {

	/**
	 * Opens the channel, waits for the listener and closes it. Callers still read its children
	 * after the close.
	 */
	static XPSChannel openChannel(String guid) throws Exception {
		XPSService service = Host.sync();
		XPSChannel channel = (XPSChannel) service.getData(1, guid);
		Host.Result result = new Host.Result();
		channel.open(1, result);
		Host.await(result::done);
		channel.close();
		return channel;
	}

	@Test
	public void feedIsStoredWithItsMedias() throws Exception {
		XDataArray<IXData> items = openChannel("latest").getChilds();
		assertEquals(3, items.size());
		XPSArticle first = (XPSArticle) items.get(0);
		assertEquals("New bridge opens over the river", first.title);
		assertEquals("Li Wei", first.author);
		// The field stays null, and the text is reached through getDescription.
		assertNull(first.description);
		assertTrue(first.getDescription().contains("fourth bridge"));
		assertTrue(first.getMedias(1).findByGuid("this").getIconUrl().endsWith("/img/news-1.png"));
		assertEquals("City Daily", first.extProps.getString("source"));
		assertTrue(first.isUnread());
	}

	@Test
	public void mediasRoundTrip() {
		XPSArticle article = new XPSArticle();
		XPSMedia media = new XPSMedia();
		media.guid = "this";
		media.setIconUrl("http://host/a.png");
		article.setMedias(3, java.util.Arrays.asList(media));
		XPSArticle loaded = new XPSArticle();
		// The copy is built only from the JSON string, so only what mediaProps serialises
		// survives.
		loaded.mediaProps = com.lorrazo.xlib.data.JsonPropSet.getInstance(article.mediaProps.toJsonString());
		assertEquals("http://host/a.png", loaded.getContentMedias().findByGuid("this").getIconUrl());
		// Medias set under 3 are not returned for 1.
		assertNull(loaded.getMedias(1));
	}
}
