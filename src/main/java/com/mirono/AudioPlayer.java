package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.mirono.wlgb2.function.mediaplayer.service.LiveMediaPlayer;
import com.mirono.wlgb2.function.mediaplayer.service.LiveMediaPlayer.LiveError;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;

public class AudioPlayer extends BaseActivity implements LiveError {
	LiveMediaPlayer mPlayer = null;
	boolean mPlaying = true;
	boolean mResumePlaying = false;
	
	
	/**
	 * Polls once a second until the player object exists, because playback only begins after
	 * enough audio has been buffered by the download thread.
	 */
	Runnable mCheckPlay = new Runnable() {
		@Override
		public void run() {
			View vw = findViewById(R.id.loadingIndicator);
			// 判断是否已经开始播放
			if(mPlayer.getMediaPlayer()!=null){
				vw.setVisibility(View.GONE);
				// The player starts on its own once buffered, so a pause pressed earlier, which
				// did nothing while no player existed, is applied here.
				if (!mPlaying) mPlayer.manualPause();
			}else{
				vw.postDelayed(mCheckPlay, 1000);
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioPlayer);
		
		View vw = findViewById(R.id.closeButton);
		//关闭
		if(vw!=null){
			vw.setVisibility(View.GONE);
			vw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		
		//开始 停止控制
		vw = findViewById(R.id.playPauseButton);
		if(vw!=null){
			vw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						ImageButton playButton = (ImageButton) view;
						if (mPlaying) {
							mPlaying = false;
							playButton.setImageResource(R.drawable.play);
							mPlayer.manualPause();
							//正在停止
							findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
						} else {
							//正在播放
							mPlaying = true;
							 playButton.setImageResource(R.drawable.pause); 
							 mPlayer.manualStart();
						}
					} catch (Throwable e) {
						XLog.getLog().error("AudioPlayer.onPause: ", e);
					}

				}
			});
		}
		
		//开始播放直播流服务
		mPlayer = new LiveMediaPlayer(this);
		mPlaying = true;
		mPlayer.startStreaming(getIntent().getStringExtra("x_target"),this);
		//判断开始播放
		findViewById(R.id.loadingIndicator).postDelayed(mCheckPlay, 1000);
	}
	@Override
	protected void onPause() {
		try {
			// Remembers whether audio was playing, so onResume restarts it only in that case.
			// Clearing mPlaying also keeps inError from showing a dialog while the activity is in
			// the background.
			mResumePlaying = mPlaying;
			mPlaying = false;
			if (mPlayer != null) {
				mPlayer.manualPause();
			}

		} catch (Throwable e) {
			XLog.getLog().error("AudioPlayer.onPause: ", e);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mResumePlaying) {
			mPlaying = true;
			((ImageButton) findViewById(R.id.playPauseButton)).setImageResource(R.drawable.pause);
			mPlayer.manualStart();
		}
	}

	/** Called when the activity is closed. */
	@Override
	protected void onDestroy() {
		try {
			// Cleared first so errors reported during teardown show no dialog.
			mPlaying = false;
			if (mPlayer != null) {
				mPlayer.destoryCurMediaPlayer();
			}

		} catch (Throwable e) {
			XLog.getLog().error("AudioPlayer.onDestroy: ", e);
		}
		super.onDestroy();
	}
	/**
	 * Alert用户音频播放出现问题
	 */
	@Override
	public void inError(String message) {
		// Errors are shown only while playback is expected and are dropped after a pause, onPause
		// or onDestroy. The dialog cannot be cancelled, so confirming always closes the activity.
		if (mPlaying) {
			new AlertDialog.Builder(this).setTitle(R.string.errorTitle)
					.setMessage(message)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setCancelable(false).show();
		}

	}
}
