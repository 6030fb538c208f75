package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.push.service.PushService;
import com.lorrazo.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityPushTest {

	@Test
	public void turningPushOffUnbindsAndUnregistersTheApp() throws Exception {
		SettingActivity settings = (SettingActivity) Host.open("setting");
		XPSConfig config = XPSService.getInstance().getConfig();
		config.setConfig("push-id", "p1"); // as the last bind left it
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("push_msg");
		assertTrue(push.isChecked());

		// a tap on the row, as the list passes it to the preference screen
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListView list = settings.getListView();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == push) {
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
			}
		}
		assertFalse(push.isChecked());
		assertEquals("false", config.getStrConfig("push-enable"));
		Host.await(() -> "".equals(config.getStrConfig("push-id"))); // the unbind runs in the background
		assertEquals(Boolean.FALSE, StandInServer.pushBindings().get("p1"));

		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent unregister = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.lorrazo.push.unregister.2.0", unregister.getAction());
		assertEquals(config.getAppId(), unregister.getStringExtra("x_group"));
	}
}
