package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.alipay.PayService;
import com.lorrazo.pay.PayActivity;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/** Opens the "web" channel and waits for its page. */
	static WebActivity open() throws Exception {
		WebActivity web = (WebActivity) Host.open("web");
		// No URL is loaded until the channel's page is ready.
		Host.await(() -> shadowOf(web.webView).getLastLoadedUrl() != null);
		return web;
	}

	static String page(WebActivity web) throws Exception {
		// The loaded URL is a file: URI of the cached page, read back as UTF-8 text.
		return new String(Files.readAllBytes(new File(URI.create(shadowOf(web.webView).getLastLoadedUrl())).toPath()), StandardCharsets.UTF_8);
	}

	/** The page's link whose text starts with the given words, as the web view hands it on when tapped. */
	static String link(WebActivity web, String text) throws Exception {
		// The text is used as a regex that must follow the opening tag directly; of the escapes in
		// the href, only &amp; is undone.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + text).matcher(page(web));
		assertTrue(text, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	static boolean tap(WebActivity web, String text) throws Exception {
		// Calls the web view client as the web view does for a tapped link; true means the app
		// took the link.
		return shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, link(web, text));
	}

	@After
	public void unpaid() {
		// Clears the paid flag a test may have set, so every test starts unpaid.
		PayService.setPaid(false);
	}

	@Test
	public void webChannelShowsItsCachedPage() throws Exception {
		WebActivity web = open();
		assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith("file:"));
		assertTrue(page(web).contains("<h1>About XPS Demo</h1>"));
		assertEquals("About", web.getNavBar().getTitle());
	}

	@Test
	public void dialTextAndTitleLinksDoWhatTheySay() throws Exception {
		WebActivity web = open();
		assertTrue(tap(web, "Call us"));
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+861012345678", dial.getDataString());

		assertTrue(tap(web, "send us a text"));
		Intent sms = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:10086", sms.getDataString());
		assertEquals("Meet at five", sms.getStringExtra("sms_body"));
		shadowOf(web.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY); // the host: a phone with its SIM
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1); // the host has no SMS service to name the SIM
		// A csms: link asks before sending; its number and body are percent-decoded, so %2B
		// becomes +.
		assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "csms:?number=%2B8610086&body=Meet%20at%20five"));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()); // not before the user confirms
		// The text is sent once the main looper runs what the confirm button posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("+8610086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Meet at five", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		assertTrue(tap(web, "Show our name"));
		assertEquals("About the demo", web.getNavBar().getTitle());
		// A title link changes the bar title and starts no activity.
		assertNull(shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void payLinkStartsPayActivityAndThePageReloadsOnlyWhenPaid() throws Exception {
		WebActivity web = open();
		List<Integer> results = new ArrayList<>();
		// The same donation runs twice, first unpaid and then paid.
		for (boolean paid : new boolean[] {false, true}) {
			PayService.setPaid(paid);
			// Ending the text with "</a>" makes the whole link text Donate, so no longer link text
			// can match.
			assertTrue(tap(web, "Donate</a>"));
			Intent request = shadowOf(web).getNextStartedActivityForResult().intent;
			assertEquals(PayActivity.class.getName(), request.getComponent().getClassName());
			assertEquals("demo-1", request.getStringExtra("pay_trade_no"));
			assertEquals("Donation", request.getStringExtra("pay_subject"));
			assertEquals("1.00", request.getStringExtra("pay_total_fee"));
			// PayActivity finishes at once and leaves its result for the web activity.
			Activity pay = Robolectric.buildActivity(PayActivity.class, request).setup().get();
			assertTrue(pay.isFinishing());
			results.add(shadowOf(pay).getResultCode());
			shadowOf(web).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
			// The reload count adds up over the loop: 0 after the unpaid round and 1 after the
			// paid one.
			assertEquals(paid ? 1 : 0, shadowOf(web.webView).getReloadInvocations());
		}
		assertEquals(Activity.RESULT_CANCELED, (int) results.get(0));
		assertEquals(PayActivity.RESULT_PAID, (int) results.get(1));
	}

	@Test
	public void payLinkWithoutAnOrderShowsItsToast() throws Exception {
		WebActivity web = open();
		assertTrue(tap(web, "donate without an order"));
		assertEquals(web.getString(R.string.payTradeNoMissing), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A bare openalipay: link has no order either, and it shows the same toast.
		assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "openalipay:"));
		assertEquals(web.getString(R.string.payTradeNoMissing), ShadowToast.getTextOfLatestToast());
		// Without a trade number, no pay activity is started.
		assertNull(shadowOf(web).getNextStartedActivityForResult());
	}
}
