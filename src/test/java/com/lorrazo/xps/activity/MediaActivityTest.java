package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.mirono.AudioPlayer;

import io.vov.vitamio.activity.VideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

	/** The players the app makes. */
	final List<MediaPlayer> players = new ArrayList<>();

	@After
	public void reset() {
		// Clears the shadow's static media info and create listener, so they cannot carry into the
		// next test.
		ShadowMediaPlayer.resetStaticState();
	}

	/** Starts the app as the device does (Launch registers the live scheme), then taps the media channel's item. */
	Activity tapMedia(int index) throws Exception {
		// Records every player the app creates; the tests check the first one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Host.sync().getConfig().setAutoLogin(true); // the group is kept: no group form
		LaunchTest.home(LaunchTest.start(null));
		Activity list = Host.open("media");
		ListView view = (ListView) list.findViewById(R.id.list);
		// Waits until the list holds more than index rows, so the tapped row exists.
		Host.await(() -> view.getAdapter() != null && view.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount() > index);
		view.performItemClick(null, view.getHeaderViewsCount() + index, 0);
		Activity media = Host.next(list);
		assertTrue(media instanceof MediaActivity);
		// MediaActivity only hands the item on and finishes. The player is the activity it starts
		// next.
		assertTrue(media.isFinishing());
		return Host.next(media);
	}

	@Test
	public void audioItemStreamsFromTheStandInAndPlaysAndPauses() throws Exception {
		// the device plays whatever the player buffered
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioPlayer audio = (AudioPlayer) tapMedia(0);
		assertEquals(StandInServer.BASE + "/live/evening-news.wav", audio.getIntent().getStringExtra("x_target"));
		Host.await(() -> !players.isEmpty() && players.get(0).isPlaying());
		assertTrue(StandInServer.requests().stream().anyMatch(r -> r.path.equals("/live/evening-news.wav")));
		Host.await(() -> audio.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);

		ImageButton button = (ImageButton) audio.findViewById(R.id.playPauseButton);
		button.performClick();
		assertFalse(players.get(0).isPlaying());
		assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertTrue(players.get(0).isPlaying());
		assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
		// leaving the app briefly pauses it, and coming back plays on
		Instrumentation host = ReflectionHelpers.getField(audio, "mInstrumentation");
		host.callActivityOnPause(audio);
		assertFalse(players.get(0).isPlaying());
		host.callActivityOnResume(audio);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void videoItemOpensVideoActivityWhichPlaysItsPath() throws Exception {
		String path = StandInServer.BASE + "/media/harbour-clip.m3u8";
		// Media info is registered for this exact source, so the shadow player can prepare and
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		VideoActivity video = (VideoActivity) tapMedia(1);
		assertEquals(path, video.getIntent().getStringExtra("x_target"));
		Host.await(() -> !players.isEmpty() && players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
		assertEquals(View.GONE, video.findViewById(R.id.loading_indicator).getVisibility());
	}
}
