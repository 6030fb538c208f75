package com.lorrazo.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XException;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The host's part for tests and the runner: the stand-in server, a device's network names, the main looper. */
public final class Host {

	/** Starts the stand-in and gives the networks the type names a device reports. */
	public static Context start() throws Exception {
		StandInServer.start();
		StandInServer.clear();
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		return context;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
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
		service.open();
		Result result = new Result();
		service.syncConfig(1, result);
		await(result::done);
		return service;
	}

	/** A data listener that keeps what it was told. */
	public static class Result implements XPSDataListener {
		public Integer state;
		public XException error;

		public boolean done() {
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
