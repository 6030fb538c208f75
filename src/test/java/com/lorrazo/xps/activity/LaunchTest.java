package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	static Launch start(Intent intent) {
		// setup() runs create, start and resume, so Launch begins its start-up work here.
		return Robolectric.buildActivity(Launch.class, intent).setup().get();
	}

	/** Runs the start to its end: the guide when shown, then the home screen. */
	static Activity home(Launch launch) throws Exception {
		// Launch either shows the guide or starts the next screen directly, so the wait accepts
		// either outcome.
		Host.await(() -> Host.guide(launch) != null || shadowOf(launch).peekNextStartedActivity() != null);
		if (Host.guide(launch) != null) {
			Host.finishGuide(launch);
		}
		return Host.next(launch);
	}

	@Test
	public void groupFormThenGuideThenHome() throws Exception {
		Host.start();
		Launch launch = start(null);
		View form = launch.findViewById(R.id.group_form);
		Host.await(() -> form.getVisibility() == View.VISIBLE);
		form.findViewById(R.id.submit_button).performClick();
		// An empty group name only shows a toast. Nothing is started.
		assertEquals(launch.getString(R.string.group_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launch).peekNextStartedActivity());

		((EditText) form.findViewById(R.id.name_input)).setText("demo");
		// Auto-login is checked so the group is kept, and the later start skips the form.
		form.findViewById(R.id.auto_login).performClick();
		form.findViewById(R.id.submit_button).performClick();
		Host.await(() -> Host.guide(launch) != null);
		assertTrue(home(launch) instanceof BottomTabActivity);

		// the version's guide has been seen and the group is kept: the next start goes home directly
		Launch again = start(null);
		// The second start goes to the next screen without a form or a guide.
		Host.await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertNull(Host.guide(again));
	}

	@Test
	public void autoLoginChecksThePassword() throws Exception {
		XPSConfig config = Host.sync().getConfig();
		config.setUserName("alice");
		config.setUserPass("wrong");
		config.setAutoLogin(true);
		Launch launch = start(null);
		// A wrong saved password with auto-login set ends in a dialog, and no screen is started.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(launch.getString(R.string.auth_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(launch).peekNextStartedActivity());

		config = XPSService.getInstance().getConfig();
		config.setUserPass("wonderland");
		config.setAutoLogin(true);
		assertTrue(home(start(null)) instanceof BottomTabActivity);
		assertEquals("alice", StandInServer.posts().get(StandInServer.posts().size() - 1).fields.get("username"));
	}

	@Test
	public void newerVersionShowsTheUpgradePrompt() throws Exception {
		Host.sync().getConfig().setAutoLogin(true); // the group is kept: no group form

		StandInServer.version = "1.1";
		Launch launch = start(null);
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of XPS Demo is out. Upgrade now?", shadowOf(prompt).getMessage());
		// The negative button declines the upgrade, and start-up goes on to the home screen.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(home(launch) instanceof BottomTabActivity);
	}

	@Test
	public void tokenFromAnotherAppIsKept() throws Exception {
		Host.sync();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Launch.class);
		// XWtoken and XWuser are stored in the kept token; x_home is a navigation extra and must
		// stay out of it.
		intent.putExtra("XWtoken", "t1").putExtra("XWuser", "alice").putExtra("x_home", true);
		Launch launch = start(intent);
		// Launch finishes itself once it has stored the token.
		Host.await(launch::isFinishing);
		String token = XPSService.getInstance().getConfig().getXWtoken();
		assertTrue(token, token.contains("XWtoken=t1") && token.contains("XWuser=alice") && !token.contains("x_home"));
	}
}
