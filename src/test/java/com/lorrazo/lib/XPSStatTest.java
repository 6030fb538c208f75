package com.lorrazo.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.stat.StatAgent;
import com.lorrazo.test.Host;
import com.lorrazo.xps.activity.BottomTabActivity;
import com.lorrazo.xps.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XPSStatTest {

	static long sent(String type, String label) {
		return StandInServer.statistics().stream().filter(s -> type.equals(s.type) && label.equals(s.label)).count();
	}

	/** The upload thread of the statistics queue has ended. */
	static boolean uploadDone() {
		// Private fields are read by name, so renaming "stat" or "worker" breaks this. No queue
		// yet counts as done.
		Object queue = ReflectionHelpers.getStaticField(StatAgent.class, "stat");
		return queue == null || ReflectionHelpers.getField(queue, "worker") == null;
	}

	@Test
	public void channelOpenedBeforeLeavingIsSentByTheNextStart() throws Exception {
		Host.sync().getConfig().setAutoLogin(true);
		// Earlier uploads must end before the clear, or their records would land afterwards and be
		// counted.
		Host.await(XPSStatTest::uploadDone);
		StandInServer.clear(); // what earlier runs left in the queue has been sent
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		Host.await(() -> Host.guide(launch) != null || shadowOf(launch).peekNextStartedActivity() != null);
		if (Host.guide(launch) != null) {
			Host.finishGuide(launch);
		}
		Intent intent = shadowOf(launch).getNextStartedActivity();
		// the home opens on News > Latest; the user leaves with back and the exit dialog's confirm
		ActivityController<BottomTabActivity> home = Robolectric.buildActivity(BottomTabActivity.class, intent).setup();
		home.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirm posted, which finishes the home.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.get().isFinishing());
		// Destroying the home is what closes the service, as asserted next.
		home.pause().stop().destroy();
		assertFalse(XPSService.getInstance().isOpened());

		// A new start uploads the records queued before leaving.
		Robolectric.buildActivity(Launch.class).setup();
		Host.await(() -> sent("Event", "latest") > 0);
	}

	@Test
	public void failedUploadKeepsTheRecordsUntilOneSucceeds() throws Exception {
		XPSService service = Host.sync();
		Context context = service.getContext();
		Host.await(XPSStatTest::uploadDone);
		// /down/stat answers with a failure.
		XPSStat.setUrl(StandInServer.BASE + "/down/stat"); // the statistics server fails
		XPSStat.statEvent(context, "share", "kept");
		XPSStat.statStart(context);
		// The wait covers both the failed request and the thread's end, so the records are known
		// to stay queued.
		Host.await(() -> StandInServer.requests().stream().anyMatch(r -> r.path.equals("/down/stat")) && uploadDone());
		assertEquals(0, sent("Event", "kept"));

		service.open(); // the next start uploads them, to the config's address
		Host.await(() -> sent("Event", "kept") > 0 && uploadDone());

		// a new process reads the records kept in its file: the ones sent are not sent again
		ReflectionHelpers.setStaticField(StatAgent.class, "stat", null);
		ReflectionHelpers.setStaticField(StatAgent.class, "sessionTimer", null);
		service.open();
		Host.await(XPSStatTest::uploadDone);
		// The marker is sent last. Once it has arrived, the count of "kept" is checked as final: 1
		// means no resend.
		StatAgent.statEvent(context, "marker");
		StatAgent.statStart(context);
		Host.await(() -> StandInServer.statistics().stream().anyMatch(s -> "marker".equals(s.name)));
		assertEquals(1, sent("Event", "kept"));
	}
}
