/*
 * Plays the media named by the intent's "x_target" string extra in a VideoView with a media
 * controller, returning early from onCreate if getImpl() is null or the Vitamio library check
 * fails. Once the player reports ready, onPrepared hides the loading indicator, and for video
 * content the overlay too. A playback error instead opens a non-cancelable dialog whose OK button
 * finishes the activity.
 */
package io.vov.vitamio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VideoActivity extends BaseActivity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * Stays null when onCreate returns early, so later callbacks must null-check it.
	 */
	VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both early returns skip setContentView, leaving mVideoView null.
		if (getImpl() == null) {
			return;
		}
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		// 按用户偏好设置屏幕方向
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
        setContentView(R.layout.activity_video);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setVideoPath(getIntent().getStringExtra("x_target"));
		
		findViewById(R.id.video_overlay).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 视频尚未布局时,将触摸事件转交给播放器
				if (mVideoView.getWidth() <= 0) {
					// The overlay forwards touches to the player only while the video view has no
					// width yet; returning false never consumes the event.
					mVideoView.onTouchEvent(event);
				}
				return false;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mVideoView != null)
			mVideoView.setVideoLayout(1, 0);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		if (mVideoView != null)
			mVideoView.stopPlayback();
		super.onPause();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		XLog.getLog().error(String.format("VideoActivity.OnError: %d, %d", what, extra));
		int resid = R.string.video_error_unknown;
		// Code 200 selects the not-playable message; any other code, such as 1, keeps the
		// unknown-error text.
		if (what == 200) {
			resid = R.string.video_error_not_playable;
		}
		new AlertDialog.Builder(this).setTitle(R.string.video_error_title).setMessage(resid)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
		// Returning true marks the error as handled.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		// For non-video content the overlay stays visible.
		if (mVideoView.isVideo()) {
			findViewById(R.id.video_overlay).setVisibility(View.GONE);
		}
	}
}
