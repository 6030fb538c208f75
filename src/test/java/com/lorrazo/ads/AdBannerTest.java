package com.lorrazo.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ads.impl.AdBannerDialog;
import com.lorrazo.ads.impl.AdData;
import com.lorrazo.ads.impl.AdDialog;
import com.lorrazo.ads.impl.AdLoadTask;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.ListActivity;
import com.lorrazo.xps.activity.XPSDataIntent;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AdServer;
import standin.StandInServer;
import standin.StandInServer.Exchange;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	@Test
	public void latestShowsItsBannerAndATapOpensTheAdPage() throws Exception {
		// Auto-login is set before Launch is built so that this start takes the auto-login path.
		Host.sync().getConfig().setAutoLogin(true);
		// This drops earlier tests' show and click reports, so reported() sees only this test's.
		AdServer.clear();
		// the home opens on News > Latest, whose channel names the ad unit demo-banner
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		// On a first run the guide shows; otherwise Launch has already started the home. Waiting
		// for either keeps the test independent of earlier runs.
		Host.await(() -> Host.guide(launch) != null || shadowOf(launch).peekNextStartedActivity() != null);
		if (Host.guide(launch) != null) {
			Host.finishGuide(launch);
		}
		Host.next(launch);
		// The banner is loaded in the background, so the test waits until it is the latest dialog.
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AdBannerDialog);
		AdBannerDialog banner = (AdBannerDialog) ShadowDialog.getLatestDialog();
		assertTrue(banner.isShowing());
		assertTrue(banner.getOwnerActivity() instanceof ListActivity);
		assertTrue(texts(banner.getWindow().getDecorView()).contains("XPS Demo: the latest news, every hour"));
		Host.await(() -> reported(AdServer.shows(), "demo-banner"));

		// The page dialog is read right after the click with no wait, so it must open on the click
		// itself. Only the click report arrives later.
		Host.find(banner.getWindow().getDecorView(), ImageView.class).performClick();
		AdDialog page = (AdDialog) ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		WebView web = Host.find(page.getWindow().getDecorView(), WebView.class);
		assertEquals(StandInServer.BASE + "/files/ad.htm", shadowOf(web).getLastLoadedUrl());
		Host.await(() -> reported(AdServer.clicks(), "demo-banner"));
	}

	@Test
	public void emptyAnswerLeavesTheListWithoutBanner() throws Exception {
		XPSService service = Host.sync();
		// the ad app as Launch sets it from the skin
		AdManager.getInstance().setAppId(service.getConfig().getUiSkin("Global/otherconfig/advert").getString("adappid"));
		XPSChannel latest = (XPSChannel) service.getData(1, "latest");
		latest.extProps = JsonPropSet.getInstance("{\"androidAdUnitId\":\"demo-empty\"}");
		Host.launch(new XPSDataIntent(service.getContext(), latest));
		// Seeing the request is not enough, because the answer is handled on a pool thread. No
		// active task means it has finished, and the idle below runs whatever it posted.
		Host.await(() -> StandInServer.requests().stream().anyMatch(r -> "demo-empty".equals(r.params.get("unitid")))
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// An absence is only meaningful once the main looper has been drained.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AdBannerDialog);
		assertFalse(reported(AdServer.shows(), "demo-empty"));
	}

	@Test
	public void adPageLoadsTheLinkReportsTheClickAndCloses() throws Exception {
		XPSService service = Host.sync();
		AdManager.getInstance().setAppId(service.getConfig().getUiSkin("Global/otherconfig/advert").getString("adappid"));
		AdServer.clear();
		// This is a one-element array because the anonymous class can only capture an effectively
		// final local, so the callback writes into it.
		AdData[] loaded = new AdData[1]; // an ad loaded as the library loads it, which a caller hands on
		new AdLoadTask(service.getContext()).load(new AdSource() {
			public String getAdId() { return "demo-banner"; }
			public void onAdResponse(AdData ad, AdSlot error) { loaded[0] = ad; }
			public AdListener getListener() { return null; }
		}, null);
		Host.await(() -> loaded[0] != null);
		XAdActivity page = Robolectric.buildActivity(XAdActivity.class, new Intent().putExtra(Intent.EXTRA_STREAM, loaded[0])).setup().get();
		assertEquals(StandInServer.BASE + "/files/ad.htm", shadowOf(page.webView).getLastLoadedUrl());
		Host.await(() -> reported(AdServer.clicks(), "demo-banner"));
		page.toolbarButtons[4].performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Concatenates every TextView's text in depth-first order, each followed by "|". Hidden views
	 * are included.
	 */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * True when any report carries the unit as its "unitid" parameter.
	 */
	static boolean reported(List<Exchange> reports, String unit) {
		return reports.stream().anyMatch(report -> unit.equals(report.params.get("unitid")));
	}
}
