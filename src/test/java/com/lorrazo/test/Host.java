package com.lorrazo.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.bar.GuideView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The host's part for tests and the runner: the stand-in server, a device's network names, the main looper. */
public final class Host {

	/** Starts the stand-in and gives the networks the type names a device reports. */
	public static Context start() throws Exception {
		// each test is a new run of the app: the previous test's background threads end first, telling nobody
		XPSService service = XPSService.getInstance();
		// Private fields are read by name, so renaming "dataThread", "dataCacheThread" or "worker"
		// breaks this.
		Thread data = ReflectionHelpers.getField(service, "dataThread");
		Object cache = ReflectionHelpers.getField(service, "dataCacheThread");
		Thread cacheWorker = cache == null ? null : ReflectionHelpers.getField(cache, "worker");
		// Listeners are dropped before stopping, so the previous test's callbacks are never
		// called.
		if (data != null && ReflectionHelpers.getField(data, "listeners") != null) {
			((Map<?, ?>) ReflectionHelpers.getField(data, "listeners")).clear();
		}
		service.stopUpdate();
		for (Thread thread : new Thread[] {data, cacheWorker}) {
			if (thread != null) {
				// Each join waits at most 10 s, and a thread still running after that is left
				// alone.
				thread.join(10000);
			}
		}
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // it keeps the first run's context
		StandInServer.start();
		// This drops the requests earlier tests recorded.
		StandInServer.clear();
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Wi-Fi networks are named "WIFI" and every other type "MOBILE".
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		return context;
	}

	/** Runs the main looper, its clock going as the real one, until the condition holds (background threads post to it). */
	public static void await(BooleanSupplier condition) {
		// The limit is 15 s of wall-clock time, after which the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The looper advances 10 ms, then the thread sleeps 10 ms, so delayed posts fire close
			// to their real delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the service as Launch does and syncs the sample app's config from the stand-in. */
	public static XPSService sync() throws Exception {
		XPSService service = XPSService.getInstance();
		service.init(start());
		// The group is set before open, as Launch does.
		service.getConfig().setGroup("demo"); // as the group form of Launch sets it
		service.open();
		Result result = new Result();
		service.syncConfig(1, result);
		await(result::done);
		return service;
	}

	/** Starts the activity the intent names, as the system does (visible). */
	public static Activity launch(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the activity is visible.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Syncs, then opens the channel of the sample app as the app opens it (XPSDataIntent). */
	public static Activity open(String guid) throws Exception {
		XPSService service = sync();
		return launch(new XPSDataIntent(service.getContext(), service.getData(1, guid)));
	}

	/** Waits for the next activity the given one starts (itself or through its parent) and starts it. */
	public static Activity next(Activity activity) throws Exception {
		// Embedded activities start others through their parent, so the parent's started intents
		// are read.
		Activity starter = activity.getParent() != null ? activity.getParent() : activity;
		await(() -> shadowOf(starter).peekNextStartedActivity() != null);
		return launch(shadowOf(starter).getNextStartedActivity());
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first and pre-order, so the view itself is checked before its children.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The guide Launch shows over its screen, or null. */
	public static GuideView guide(Activity activity) {
		GuideView guide = find(activity.getWindow().getDecorView(), GuideView.class);
		// A hidden guide counts as none.
		return guide != null && guide.getVisibility() == View.VISIBLE ? guide : null;
	}

	/** Pages to the guide's last page and taps it, as a user ends the guide. */
	public static void finishGuide(Activity activity) {
		ViewPager pager = find(guide(activity), ViewPager.class);
		// An empty adapter gives -1 here.
		int last = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(last);
		// Idling lets the pager lay out the new page, so it is a child by the time it is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		tapPage(pager, last);
	}

	/** Taps the pager's page view whose tag is the index, as XPhotoPager tags its pages. */
	public static void tapPage(ViewPager pager, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The tag must be an Integer; a Long or String tag never matches. Every match is
			// clicked.
			if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
				pager.getChildAt(i).performClick();
			}
		}
	}

	/** A data listener that keeps what it was told. */
	public static class Result implements XPSDataListener {
		public Integer state;
		public XException error;

		public boolean done() {
			// Either callback ends the wait, and a state of 0 still counts as done.
			return state != null || error != null;
		}

		public void dataDidFinish(int dataState) {
			state = dataState;
		}

		public void dataDidFail(XException e) {
			error = e;
		}
	}
}
