package com.mirono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lorrazo.lib.XPSService;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	@Test
	public void streamThatIsNotOnAirShowsTheErrorAndOkClosesThePlayer() throws Exception {
		XPSService service = Host.sync();
		// as MediaActivity starts it for a youpeng: link
		Intent intent = new Intent(service.getContext(), AudioPlayer.class).putExtra("x_target", StandInServer.BASE + "/live/closed.mp3");
		AudioPlayer audio = (AudioPlayer) Host.launch(intent);
		// The error dialog appears asynchronously after launch, so it is awaited.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(audio.getString(R.string.errorTitle), shadowOf(error).getTitle().toString());
		// No media player is left after the failed open.
		assertNull(audio.mPlayer.getMediaPlayer());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before checking that the player is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isFinishing());
	}
}
