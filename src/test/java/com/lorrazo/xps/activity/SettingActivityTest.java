package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	SettingActivity setting;

	/** Taps the preference's row. */
	void tap(String key) {
		ListView list = setting.getListView();
		// The list has no adapter until the screen is bound; rows that hold no preference are
		// skipped.
		Host.await(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail("no row " + key);
	}

	/** The login preference's row. */
	View login() {
		ListView list = setting.getListView();
		if (list.getChildCount() == 0) {
			shadowOf(list).populateItems(); // binding the row again would start a new login process
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.loginPanel) != null) {
				return list.getChildAt(i);
			}
		}
		// Null when no shown row holds the login panel.
		return null;
	}

	/**
	 * Whether the login panel shows, with the login form the preference fetches when shown: the data thread tells
	 * only the last listener of a data, so a login tapped while the form is fetched would not be told.
	 */
	boolean formReady() {
		// The preference's private formRequested flag turns false once the form fetch has ended.
		return login() != null && login().findViewById(R.id.loginPanel).getVisibility() == View.VISIBLE
				&& !(Boolean) ReflectionHelpers.getField(setting.findPreference("login"), "formRequested");
	}

	/** The user the login row shows as logged in, or null while it shows the login panel. */
	String loggedIn() {
		View user = login().findViewById(R.id.userPanel);
		return user.getVisibility() == View.VISIBLE ? ((TextView) user.findViewById(R.id.userName)).getText().toString() : null;
	}

	void logIn(String user, String password) {
		((EditText) login().findViewById(R.id.userName)).setText(user);
		EditText pass = (EditText) login().findViewById(R.id.password);
		// The password field takes focus before its text is set, as it would when a user types
		// into it.
		pass.requestFocus();
		pass.setText(password);
		login().findViewById(R.id.loginButton).performClick();
	}

	/** Picks the entry in the list preference's dialog. */
	void choose(String key, int entry) {
		tap(key);
		// The tap opens the list preference's dialog, and the click picks that index among its
		// entries.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(entry);
		dialog.dismiss(); // ListPreference posts this to the dialog's decor view, where the host never runs it
		// Runs what the click posted to the main looper before the test reads the summary.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fontSizeAndImageModeAreKept() throws Exception {
		BottomTabActivity home = (BottomTabActivity) Host.open("home");
		home.getTabHost().setCurrentTabByTag("tab4"); // the settings channel is the last tab
		setting = (SettingActivity) home.getCurrentActivity();
		// Entry 2 of each list is Large for the font size and Never for image download.
		choose("font_size", 2);
		choose("img_download", 2);
		assertEquals("Large", setting.findPreference("font_size").getSummary());
		assertEquals("Never", setting.findPreference("img_download").getSummary());
		XPSConfig config = XPSService.getInstance().getConfig();
		config.load(); // as the app reads it at its next start
		// The config reloaded from storage holds 20 for Large and 2 for Never.
		assertEquals(20, config.getFontSize());
		assertEquals(2, config.getDownloadImage());
	}

	@Test
	public void logoutAndLoginChangeTheUser() throws Exception {
		setting = (SettingActivity) Host.open("setting");
		XPSConfig config = XPSService.getInstance().getConfig();
		// Log in only once the form fetch has ended, or the reply to the login would go unheard.
		Host.await(this::formReady);
		logIn("alice", "wrong");
		// A wrong password leaves no token, and the failure shows only as a toast.
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Login request failed.", ShadowToast.getTextOfLatestToast());
		assertNull(config.getUserToken());
		logIn("alice", "wonderland");
		Host.await(() -> "alice".equals(loggedIn()));
		assertEquals("alice", config.getUserName());
		login().findViewById(R.id.logoutButton).performClick();
		Host.await(() -> formReady() && !ShadowDialog.getLatestDialog().isShowing()); // the logout's sync has ended
		assertNull(config.getUserToken());
		// A second user can log in on the same screen after the logout.
		logIn("bob", "builder");
		Host.await(() -> "bob".equals(loggedIn()));
		assertEquals("bob", config.getUserName());
	}

	@Test
	public void entriesOpenTheirPages() throws Exception {
		setting = (SettingActivity) Host.open("setting");
		assertEquals("Version 1.0", setting.findPreference("about_han").getSummary());
		tap("about_han");
		BaseActivity about = (BaseActivity) Host.next(setting);
		assertTrue(about instanceof WebActivity);
		// The about row opens the server's about file in a web page.
		assertEquals(StandInServer.BASE + "/files/about.htm", about.getData().link);

		tap("about_share_sms");
		// The share row starts an activity that wraps the SMS intent in EXTRA_INTENT.
		Intent sms = (Intent) shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I am using XPS Demo: " + StandInServer.BASE + "/files/upgrade.htm", sms.getStringExtra("sms_body"));

		tap("my_favo");
		BaseActivity favorites = (BaseActivity) Host.next(setting);
		assertTrue(favorites instanceof ListActivity);
		assertEquals("favorites", favorites.getData().getGuid());
	}

	@Test
	public void barButtonReturnsToLaunch() throws Exception {
		setting = (SettingActivity) Host.open("setting");
		// Auto login is turned on first so that the test can show the bar button turns it off.
		XPSService.getInstance().getConfig().setAutoLogin(true);
		setting.getImpl().getNavBar().getRightButton().performClick();
		Intent launch = shadowOf(setting).getNextStartedActivity();
		assertEquals(Launch.class.getName(), launch.getComponent().getClassName());
		assertTrue(setting.isFinishing());
		assertFalse(XPSService.getInstance().getConfig().isAutoLogin());
	}
}
