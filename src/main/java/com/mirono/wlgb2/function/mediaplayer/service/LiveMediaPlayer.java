package com.mirono.wlgb2.function.mediaplayer.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

/**
 * 直播音频流播放器
 */
public class LiveMediaPlayer implements Serializable {
	private static final long serialVersionUID = -8398484321039868243L;
	public MediaPlayer mediaPlayer;
	public File downloadingMediaFile = null;
	public FileOutputStream out;
	private Context context;
	int totalKbRead = 0;
	int pos=0;
	private Button playButton;
	LiveError error;
	//播放状态初始为开始状态
	boolean isStop = false;
	//下载状态初始为开始状态
	boolean downLoadFlag=true;
	Handler handlingHandler;
	private Runnable handling;
	/**
	 * Bound to the thread that creates this object, so buffer checks, progress updates and most
	 * error callbacks run there rather than on the download thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * In kilobytes: playback starts once 30 KB (30,720 bytes) have been written.
	 */
	private static final int CACHESIZE = 30;
	private int min;// 当前播放的总分钟数
	private int sec;// 当前播放的总秒数

	// 传入播放器所在的活动上下文
	public LiveMediaPlayer(Context cont) {
		this.context = cont;
	}

	/**
	 * 开始播放的服务接口
	 */
	public void startStreaming(final String mediaUrl, final LiveError error) {
		this.error = error;
		Log.i(getClass().getName(), "播放地址为："+mediaUrl);
		Runnable r = new Runnable() {
			public void run() {
				try {
					downloadAudioIncrement(mediaUrl);
				} catch (IOException e) {
					Log.e(getClass().getName(), "download exception:",e);
					// reported on the player's (UI) thread, as the other errors are
					handler.post(new Runnable() { public void run() { LiveMediaPlayer.this.error.inError("IOException"); } });
				}
			}
		};
		// The download ends at end of stream or when downLoadFlag is cleared.
		new Thread(r).start();
	}

	/**
	 * 下载音频流到本地文件中
	 */
	public void downloadAudioIncrement(String mediaUrl) throws IOException {
		isStop = false;
		downLoadFlag = true;
		URL url = new URL(mediaUrl);
		URLConnection cn = url.openConnection();
		cn.connect();
		InputStream stream = cn.getInputStream();
		if (stream == null) {
			Log.e(getClass().getName(),
					"Unable to get input stream for mediaUrl:" + mediaUrl);
		}
		downloadingMediaFile = new File(context.getCacheDir(),
				"downloadingMediaFile.dat");
		// Each session starts from an empty cache file.
		if (downloadingMediaFile.exists()) {
			downloadingMediaFile.delete();
		}
		FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		byte buf[] = new byte[1024 * 100];
		int totalBytesRead = 0;
		do {
			int numread = stream.read(buf);
			if (numread <= 0 || !downLoadFlag) {
				break;
			}
			out.write(buf, 0, numread);
			// Flushed after every chunk so a player that reopens the file sees every byte written
			// so far.
			out.flush();
			totalBytesRead += numread;
			// Whole kilobytes, e.g. 35,000 bytes read gives 34.
			totalKbRead = totalBytesRead / 1024;
			testMediaBuffer();
		} while (downLoadFlag);
		stream.close();
		// Once the stream has ended, the stall handler stops restarting the player.
		setStop(true);
		Log.i(getClass().getName(), "下载线程被打断");
	}
	/**
	 * 缓存足够时开始播放
	 */
	private void testMediaBuffer() {
		// Posted after every chunk, but only the first run that finds no player and at least
		// CACHESIZE KB creates one.
		Runnable updater = new Runnable() {
			public void run() {
				if (mediaPlayer == null) {
					if (totalKbRead >= CACHESIZE) {
						try {
							if(downLoadFlag||!isStop){
								startMediaPlayer();
							}
						} catch (Exception e) {
							Log.e(getClass().getName(),
									"Error copying buffered content.", e);
							LiveMediaPlayer.this.error.inError("Exception");
						}
					}
				}
			}
		};
		handler.post(updater);
	}

	/**
	 * 开始播放
	 */
	final void startMediaPlayer() {
		try {
			// Prepared on the file as it is now. Audio written later is reached when the stall
			// handler reopens the file.
			mediaPlayer = createMediaPlayer(downloadingMediaFile);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if(downLoadFlag||!isStop){
				mediaPlayer.start();
				startPlayProgressUpdater();
			}
			// Started once, from the first player. It polls until destoryCurMediaPlayer removes
			// it.
			HandlingofStalledProcesses();
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error initializing the MediaPlayer", e);
			error.inError("IOException");
		}
	}

	/**
	 * 初始化媒体播放器
	 */
	final MediaPlayer createMediaPlayer(File mediaFile)
			throws IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		// 初始化错误监听
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LiveMediaPlayer.this.error.inError("Exception");
				Log.e(getClass().getName(), "Error in MediaPlayer:(" + what
						+ ")with extra(" + extra + ")");
				return false;
			}
		});
		FileInputStream fis = new FileInputStream(mediaFile);
		mPlayer.setDataSource(fis.getFD());
		mPlayer.prepare();
		return mPlayer;
	}

	/**
	 * 刷新播放界面信息
	 */
	public void startPlayProgressUpdater() {
		if (mediaPlayer != null) {
			pos = mediaPlayer.getCurrentPosition();
		}
		isStop = isStop;
		// e.g. pos 125,000 ms gives 2 minutes and 5 seconds.
		setMin((pos / 1000) / 60);
		setSec((pos / 1000) % 60);

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				Runnable notification = new Runnable() {
					public void run() {
						startPlayProgressUpdater();
					}
				};
				// Repeats every 50 ms only while playing. manualStart and the stall handler start
				// it again.
				handler.postDelayed(notification, 50);
			}
		}
	}

	/**
	 * 在两次缓存之间的小间隔问题处理
	 */
	private void HandlingofStalledProcesses() {
		handlingHandler = new Handler();
		handling = new Runnable() {
			public void run() {
				// A player that stopped while the download is running and the user has not paused
				// has reached the end of the buffered data. It is replaced by one opened on the
				// grown file and resumed at the last recorded position.
				if (!mediaPlayer.isPlaying()) {
					if (downLoadFlag && !isStop) {
						System.out.println("----------------------isStop----------------------------"
								+ isStop);
						try {
							MediaPlayer stalled = mediaPlayer;
							// The new player is created before the old one is released, so a
							// failed open leaves the old player in place.
							mediaPlayer = createMediaPlayer(downloadingMediaFile);
							stalled.release();
							mediaPlayer.seekTo(pos);
							mediaPlayer.start();
							startPlayProgressUpdater();
						} catch (IOException e) {
							e.printStackTrace();
							error.inError("IOException");
						}
					}
				}
				// Reschedules itself every time, including while paused.
				handlingHandler.postDelayed(this, 50);
			}
		};
		handlingHandler.postDelayed(handling, 50);
	}

	public void manualPause() {
		if (mediaPlayer != null) {
			// isStop keeps the stall handler from restarting a paused player. Before a player
			// exists this does nothing.
			setStop(true);
			mediaPlayer.pause();
		}
	}
	
	public void manualStart(){
		if (mediaPlayer != null) {
			setStop(false);
			mediaPlayer.start();
			startPlayProgressUpdater();
		}
	}

	public void manualStop() {
		// Clearing downLoadFlag ends the download loop at its next chunk.
		downLoadFlag = false;
		setStop(true);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	public void destoryCurMediaPlayer() {
		downLoadFlag = false;
		setStop(true);
		// Removing the poller keeps it from reopening the file deleted below.
		if (handlingHandler != null) {
			if (handling != null) {
				handlingHandler.removeCallbacks(handling);
			}
		}
		if(mediaPlayer!=null){
			mediaPlayer.reset();
		}
		if (downloadingMediaFile != null && downloadingMediaFile.exists()) {
			downloadingMediaFile.delete();
		}
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public void setPlayButton(Button playButton) {
		this.playButton = playButton;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getSec() {
		return sec;
	}

	public void setSec(int sec) {
		this.sec = sec;
	}

	/**
	 * 监听播放执行失败原因
	 */
	public interface LiveError {
		/**
		 * 播放失败的处理接口
		 */
		public abstract void inError(String message);
	}
}
