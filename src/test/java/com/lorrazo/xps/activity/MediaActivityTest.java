package com.lorrazo.xps.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.test.Host;
import com.lorrazo.xps.R;
import com.mirono.AudioPlayer;

import io.vov.vitamio.activity.VideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
		ShadowMediaPlayer.resetStaticState();
	}

	/** Starts the app as the device does (Launch registers the live scheme), then taps the media channel's item. */
	Activity tapMedia(int index) throws Exception {
		Activity media = openMedia(index, () -> {});
		assertTrue(media.isFinishing());
		return Host.next(media);
	}

	/** The MediaActivity that a tap on the media channel's item opens; beforeTap runs once the app is open, just before the tap. */
	MediaActivity openMedia(int index, Runnable beforeTap) throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Host.sync().getConfig().setAutoLogin(true); // the group is kept: no group form
		LaunchTest.home(LaunchTest.start(null));
		Activity list = Host.open("media");
		ListView view = (ListView) list.findViewById(R.id.list);
		Host.await(() -> view.getAdapter() != null && view.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount() > index);
		beforeTap.run();
		view.performItemClick(null, view.getHeaderViewsCount() + index, 0);
		Activity media = Host.next(list);
		assertTrue(media instanceof MediaActivity);
		return (MediaActivity) media;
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
	public void fileItemDownloadsThenOpensEvenAfterAPauseWhileItWaited() throws Exception {
		// the downloader is busy with another file until it is let go
		CountDownLatch busy = new CountDownLatch(1);
		XPSMedia other = new XPSMedia() {
			@Override
			public String getUrl() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				return super.getUrl();
			}
		};
		other.setUrl(StandInServer.BASE + "/files/about.htm");
		other.path = File.createTempFile("other", ".htm").getPath();

		MediaActivity media = openMedia(2, () -> XPSDownloader.getInstance().addTask(other));
		assertFalse(media.isFinishing());
		Instrumentation host = ReflectionHelpers.getField(media, "mInstrumentation");
		host.callActivityOnPause(media);
		host.callActivityOnResume(media);
		busy.countDown();
		Host.await(() -> shadowOf(media).peekNextStartedActivity() != null);
		Intent view = shadowOf(media).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith(".pdf") && new File(view.getData().getPath()).length() > 0);
		assertTrue(media.isFinishing());
	}

	@Test
	public void videoItemOpensVideoActivityWhichPlaysItsPath() throws Exception {
		String path = StandInServer.BASE + "/media/harbour-clip.m3u8";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		VideoActivity video = (VideoActivity) tapMedia(1);
		assertEquals(path, video.getIntent().getStringExtra("x_target"));
		Host.await(() -> !players.isEmpty() && players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
		assertEquals(View.GONE, video.findViewById(R.id.loading_indicator).getVisibility());
	}
}
