/*
 * Opens the media item passed in as this activity's data, trying launch routes in order. Live
 * "youpeng:" links go to AudioPlayer, and when a raw "libarm" resource exists, video or audio goes
 * to VideoActivity; a failed launch falls through to the next route. Other live items go to any
 * app that handles a VIEW intent, and everything else is downloaded with this activity as
 * listener. The download is dropped from the downloader on pause and restarted on resume.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirono.AudioPlayer;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import io.vov.vitamio.activity.VideoActivity;

public class MediaActivity extends BaseActivity implements XPSDownloadListener {
	TextView statusView = null;
	XPSMedia media = null; 
	boolean resumeDownload = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);
		showNavbar();
		statusView = (TextView)findViewById(R.id.status_text);
		XPSMedia m = (XPSMedia)getData();

		if(m.title!=null && m.title.length()>0) {
			getNavBar().setTitle(m.title);
		} else {
			getNavBar().setTitle(getResources().getString(R.string.media_title));
		}
		
		if(m.isLive() && m.link.startsWith("youpeng:")) {
			//优朋
			try {
				Intent intent = new Intent(this, AudioPlayer.class);
				intent.putExtra("x_target", m.getUrl());
				startActivity(intent);
				finish();
				return;
			} catch(Exception e) {
				XLog.getLog().error("Open youpeng error: ", e);
			}
			
		}
		
		// getIdentifier returns 0 when no such resource is packaged, so this player is used only
		// in builds that include it.
		if(getResources().getIdentifier("libarm", "raw", getPackageName())!=0 && m.isVideoOrAudio()) {
			try {
				Intent intent = new Intent(this, VideoActivity.class);
				intent.putExtra("x_target", m.getUrl());
				startActivity(intent);
				finish();
				return;
			} catch(Exception e) {
				XLog.getLog().error("Open VideoActivity error: ", e);
			}
		}	
		
		// Live items are never downloaded. The activity finishes whether or not another app
		// accepted the intent.
		if(m.isLive()) {
			try {
				Intent intent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse(m.getUrl()));
				this.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(MediaActivity.this, R.string.open_media_failed, Toast.LENGTH_LONG).show();
			}
			finish();
		} else {
			m.setDownloadListener(this);
			// media is set only on the download path, so onPause and onResume act only when a
			// download was started.
			media = m;
			m.download();
		}
		
	}
	
	@Override
	protected void onPause() {
		if(media!=null) {
			XPSDownloader.getInstance().removeTask(media);
			resumeDownload = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(resumeDownload) {
			resumeDownload = false;
			// media is non-null here because resumeDownload is set only after onPause checked it.
			media.download();
		}
	}

	@Override
	public void downloadStart(XPSDownloadable f) {
	}

	@Override
	public void downloadProgress(XPSDownloadable f, int size) {
		if(statusView!=null && size>0 && f!=null && f.getDownloadSize()>0) {
			int total = f.getDownloadSize();
			String msg = null;
			if(total>0 && size>0) {
				// The long cast keeps size*100 from overflowing int for large files; 50 of 200
				// gives "25%".
				msg = ((long)size*100/total)+"%";
			} else { 
				msg = String.valueOf(size);
			}
				
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(msg);
		}
	}

	@Override
	public void downloadFinish(XPSDownloadable f) {
		// The downloaded file is handed to an opener and this screen closes.
		UiHelper.obtain().openFile(f.getFile(), this);
		finish();
	}

	@Override
	public void downloadFail(XPSDownloadable f, XException e) {
		UiHelper.obtain().showError(this, e);
		finish();
	}

	@Override
	public void dataDidFinish(int action) {
		
	}

}
