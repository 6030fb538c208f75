package io.vov.vitamio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	@After
	public void reset() {
		// The exception added in the test is static shadow state, and resetting it keeps it from
		// reaching other tests.
		ShadowMediaPlayer.resetStaticState();
	}

	@Test
	public void videoThePlayerCannotOpenShowsTheErrorAndOkClosesIt() throws Exception {
		XPSService service = Host.sync();
		String path = StandInServer.BASE + "/media/broken.m3u8";
		// Registered before launch so that setDataSource for this path throws the IOException when
		// the activity opens it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("not a stream the device plays"));
		// as MediaActivity starts it for a video link
		VideoActivity video = (VideoActivity) Host.launch(new Intent(service.getContext(), VideoActivity.class).putExtra("x_target", path));
		// Read without waiting, because the error dialog is expected to be up once launch returns.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(video.getString(R.string.video_error_title), shadowOf(error).getTitle().toString());
		assertEquals(video.getString(R.string.video_error_unknown), shadowOf(error).getMessage().toString());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before checking that the activity is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isFinishing());
	}
}
