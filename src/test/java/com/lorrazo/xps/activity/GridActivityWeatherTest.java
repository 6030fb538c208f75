package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.custom.WeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridActivityWeatherTest {

	/** Only an app whose id is still the template's "YOUR_APP_ID" gets the panel (city 101281202); the sample app ("demo") never does. */
	@Test
	public void gridHomeOfTheTemplateAppShowsItsWeatherPanel() throws Exception {
		XPSService service = Host.sync();
		service.getConfig().setConfig("appid", "YOUR_APP_ID");
		try {
			GridActivity grid = (GridActivity) Host.launch(new XPSDataIntent(service.getContext(), service.getData(1, "books")));
			FrameLayout panel = grid.getNavBar().getExtraContainer();
			// Waits for the text as well as the child, since the panel can be attached before its
			// weather text is filled in.
			Host.await(() -> panel.getChildCount() > 0 && ((TextView) panel.findViewById(R.id.weatherText)).getText().length() > 0);
			assertEquals("22°~30°", ((TextView) panel.findViewById(R.id.weatherTemp)).getText().toString());
			assertEquals("多云", ((TextView) panel.findViewById(R.id.weatherText)).getText().toString());
			// Tapping the panel's root view should start WeatherActivity, with the city passed as
			// w_cityid.
			panel.getChildAt(0).performClick();
			Intent weather = shadowOf(grid).getNextStartedActivity();
			assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
			assertEquals("101281202", weather.getStringExtra("w_cityid"));
		} finally {
			// Restores appid even when an assertion fails, so the template id does not reach other
			// tests through the config.
			service.getConfig().setConfig("appid", null);
		}
	}
}
