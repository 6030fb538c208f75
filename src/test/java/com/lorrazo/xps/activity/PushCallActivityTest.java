package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushCallActivityTest {

	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** Creates and starts the services the app has started, as the system does. */
	private void startServices() throws Exception {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
		}
	}

	@After
	public void stopServices() {
		services.forEach(ServiceController::destroy);
	}

	/** Launches the next activity started through the application (receivers, services, notifications). */
	private static Activity next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return Host.launch(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void polledMessageIsNotifiedAndItsTapRunsItsScript() throws Exception {
		XPSConfig config = Host.sync().getConfig();
		config.setAutoLogin(true);
		StandInServer.queuePush(config.getAppId(), "a:c=latest", "Extra", "The new bridge opens tonight.");
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		Host.await(() -> Host.guide(launch) != null || shadowOf(launch).peekNextStartedActivity() != null);
		if (Host.guide(launch) != null) {
			Host.finishGuide(launch);
		}
		Host.next(launch); // the home: push is enabled in the sample config, so the app registered on the way
		startServices();

		// the push id the service made comes back to the app, which binds it
		Activity bind = next();
		assertTrue(bind instanceof PushCallActivity && bind.isFinishing());
		Host.await(() -> Boolean.TRUE.equals(StandInServer.pushBindings().get(XPSService.getInstance().getConfig().getStrConfig("push-id"))));

		NotificationManager manager = (NotificationManager) launch.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		View shown = notification.contentView.apply(launch, null);
		assertEquals("Extra", ((TextView) shown.findViewById(android.R.id.title)).getText().toString());
		assertEquals("The new bridge opens tonight.", ((TextView) shown.findViewById(android.R.id.text1)).getText().toString());
		// the push id and the message go to this app alone, not to any app that listens for the action
		List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		sent.removeIf(i -> !i.getAction().equals("com.lorrazo.push.pushid") && !i.getAction().equals("com.lorrazo.push.notification"));
		assertEquals(2, sent.stream().map(Intent::getAction).distinct().count());
		sent.forEach(i -> assertEquals(launch.getPackageName(), i.getPackage()));

		notification.contentIntent.send();
		Activity call = next();
		assertTrue(call instanceof PushCallActivity && call.isFinishing());
		Activity channel = Host.next(call);
		assertEquals("latest", ((BaseActivity) channel).getData().getGuid());
	}
}
