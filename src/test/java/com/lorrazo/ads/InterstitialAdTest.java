package com.lorrazo.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.BottomTabActivity;
import com.lorrazo.xps.activity.Launch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	@Test
	public void splashIsCachedThenShownOnTheNextStartForItsDuration() throws Exception {
		Host.sync().getConfig().setAutoLogin(true);
		AdServer.clear();
		// first start: nothing cached yet, the home opens while the skin's splash ad is fetched and cached
		Launch first = Robolectric.buildActivity(Launch.class).setup().get();
		Host.await(() -> Host.guide(first) != null || shadowOf(first).peekNextStartedActivity() != null);
		if (Host.guide(first) != null) {
			Host.finishGuide(first);
		}
		assertTrue(Host.next(first) instanceof BottomTabActivity);
		// The test treats this file's existence as the splash being cached. The name is "xadmob_"
		// plus the unit id plus ".info".
		File info = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xadmob_demo-splash.info");
		Host.await(info::exists);
		// On the first start nothing is cached, so no splash may have been shown.
		assertFalse(splashShown());

		// next start: the cached ad covers Launch for its 3 seconds, then the home opens
		Launch next = Robolectric.buildActivity(Launch.class).setup().get();
		Host.await(InterstitialAdTest::splashShown);
		// This is taken after the show report is seen, so the 3000 ms check counts from no earlier
		// than the display.
		long shown = SystemClock.uptimeMillis();
		ViewGroup root = (ViewGroup) next.findViewById(R.id.launch_video).getParent();
		// The ad is the last child added to the root that holds launch_video, and its first child
		// is the image.
		ImageView image = (ImageView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // the stand-in's image
		// Nothing may start while the ad covers Launch.
		assertNull(shadowOf(next).peekNextStartedActivity());
		Activity home = Host.next(next);
		assertTrue(home instanceof BottomTabActivity);
		// Host.await moves the looper clock along with real time, so uptimeMillis advances as the
		// wait goes on.
		assertTrue(SystemClock.uptimeMillis() - shown >= 3000);
	}

	static boolean splashShown() {
		return AdServer.shows().stream().anyMatch(show -> "demo-splash".equals(show.params.get("unitid")));
	}
}
