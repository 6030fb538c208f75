package com.lorrazo.lib;

import static org.junit.Assert.*;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.util.XException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XPSServiceTest {

	@Test
	public void syncStoresTheAppsChannels() throws Exception {
		XPSService service = Host.sync();
		assertEquals(11, service.getHomeChannel().uiType);
		XPSChannel news = (XPSChannel) service.getData(1, "news");
		assertEquals("News", news.title);
		assertEquals(3, news.getChilds().size());
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		Host.sync();
		final XException[] failed = new XException[1];
		final boolean[] ok = new boolean[1];
		UserLoginProcess.Callback callback = new UserLoginProcess.Callback() {
			public void onLoingSuccess() {
				ok[0] = true;
			}

			public void onLoginFailed(XException excp) {
				failed[0] = excp;
			}
		};
		new UserLoginProcess(callback).login("alice", "wrong", false);
		Host.await(() -> failed[0] != null);
		assertEquals("Wrong user name or password.", failed[0].getMessage());
		assertFalse(ok[0]);

		new UserLoginProcess(callback).login("alice", "wonderland", false);
		Host.await(() -> ok[0]);
		assertEquals("alice", XPSService.getInstance().getConfig().getUserName());
		assertNotNull(XPSService.getInstance().getConfig().getUserToken());
		assertEquals("login", StandInServer.posts().get(1).action);
	}
}
