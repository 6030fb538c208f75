package com.lorrazo.xps.activity.custom;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.XPSDataIntent;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	@Test
	public void weatherChannelShowsTodayAndTheWeek() throws Exception {
		Activity weather = Host.open("weather");
		assertTrue(weather instanceof WeatherActivity);
		LinearLayout week = (LinearLayout) weather.findViewById(R.id.contentLayout);
		// Five forecast rows show that the week's data is in, and today's fields are read only
		// after that.
		Host.await(() -> week.getChildCount() == 5);
		assertEquals("北京", text(weather, R.id.weatherCity));
		assertEquals("18°", text(weather, R.id.weatherTemp));
		assertEquals("12°~24°", text(weather, R.id.weatherExtra));
		assertEquals("晴", text(weather, R.id.weatherCondition));
		assertEquals("北风3-4级", text(weather, R.id.weatherDescription));
		assertEquals("多云", ((TextView) week.getChildAt(0).findViewById(R.id.forecastWeather)).getText().toString());
		// A forecast row can put the higher temperature first (22° before 11°), while weatherExtra
		// reads low to high (12°~24°).
		assertEquals("22°~11°", ((TextView) week.getChildAt(0).findViewById(R.id.forecastTemp)).getText().toString());
		assertEquals("晴", ((TextView) week.getChildAt(4).findViewById(R.id.forecastWeather)).getText().toString());
		assertNotNull(((ImageView) weather.findViewById(R.id.weatherIcon)).getDrawable());
	}

	@Test
	public void tappingThePanelFetchesTheWeatherAgain() throws Exception {
		Activity weather = Host.open("weather");
		LinearLayout week = (LinearLayout) weather.findViewById(R.id.contentLayout);
		Host.await(() -> week.getChildCount() == 5);
		// Cleared so that only the requests the tap makes are checked.
		StandInServer.clear();
		weather.findViewById(R.id.weatherPanel).performClick();
		// Waits for the m.weather.com.cn request, then expects the cityinfo and sk requests to
		// have been made already. All three carry city id 101010100.
		Host.await(() -> paths().contains("/weather/m.weather.com.cn/data/101010100.html"));
		assertTrue(paths().contains("/weather/www.weather.com.cn/data/cityinfo/101010100.html"));
		assertTrue(paths().contains("/weather/www.weather.com.cn/data/sk/101010100.html"));
	}

	@Test
	public void unknownCityGetsTheServiceErrorAndNoWeather() throws Exception {
		XPSService service = Host.sync();
		// Starts the weather channel from the service's data, with city id 101999999, which the
		// service answers with an error.
		Intent intent = new XPSDataIntent(service.getContext(), service.getData(1, "weather"));
		intent.putExtra("w_cityid", "101999999");
		Activity weather = Host.launch(intent);
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Get today weather failed!"));
		// After the error the city stays blank and no forecast rows are added.
		assertEquals("", text(weather, R.id.weatherCity));
		assertEquals(0, ((LinearLayout) weather.findViewById(R.id.contentLayout)).getChildCount());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The paths of the requests StandInServer has recorded since its last clear.
	 */
	static java.util.List<String> paths() {
		return StandInServer.requests().stream().map(e -> e.path).collect(Collectors.toList());
	}
}
