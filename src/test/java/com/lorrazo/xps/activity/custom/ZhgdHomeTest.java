package com.lorrazo.xps.activity.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ZhgdHomeTest {

	@Test
	public void cityHomeShowsTheWeatherWhereTheDeviceIs() throws Exception {
		Activity home = Host.open("city-home");
		assertTrue(home instanceof ZhgdHome);
		// The fix is sent only once the home has a location listener; see locate.
		locate(home, 23.12, 113.25);
		Host.await(() -> text(home, R.id.weatherCity).length() > 0);
		assertEquals("广州", text(home, R.id.weatherCity));
		assertEquals("27°", text(home, R.id.weatherTemp));
		assertEquals("24°~31°", text(home, R.id.weatherSubtitle));
		assertEquals("雷阵雨", text(home, R.id.weatherDescription));
	}

	@Test
	public void aPlaceWithoutACityShowsTheRetryPanel() throws Exception {
		Activity home = Host.open("city-home");
		// The point 0, 0 resolves to no city. It gives one geocode request, then the error toast
		// and the retry icon.
		locate(home, 0, 0);
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Get city failed!"));
		ImageView retry = (ImageView) home.findViewById(R.id.weatherIcon);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(R.drawable.weatherRetry, shadowOf(retry.getDrawable()).getCreatedFromResId());
		assertEquals(1, StandInServer.requests().stream().filter(e -> e.path.contains("geocode")).count());
		retry.performClick(); // locates again
		// The retry tap registers a location listener again.
		assertFalse(shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noLocationInTimeShowsTheServiceCity() throws Exception {
		Activity home = Host.open("city-home");
		LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// Waits until the home listens for locations, then moves the main looper 30 seconds on
		// without sending a fix.
		Host.await(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Host.await(() -> text(home, R.id.weatherCity).length() > 0);
		assertEquals("北京", text(home, R.id.weatherCity));
		// After the timeout the home has stopped listening and has asked /weather/cityid with an
		// empty name.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		assertTrue(StandInServer.requests().stream().anyMatch(e -> e.path.equals("/weather/cityid") && "".equals(e.params.get("name"))));
	}

	/** The device finds itself at the place, once the home asks for the location. */
	static void locate(Activity home, double latitude, double longitude) {
		LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation reaches only listeners already registered, so a fix sent before the
		// home asks for one would be lost.
		Host.await(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
