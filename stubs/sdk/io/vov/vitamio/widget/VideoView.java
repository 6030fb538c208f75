// Stand-in for Vitamio's VideoView: plays the path with MediaPlayer and draws no picture.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {
    private MediaPlayer player;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // android.media.MediaPlayer has no quality setting
    public void setVideoQuality(int quality) {
    }

    // No controls are shown
    public void setMediaController(MediaController controller) {
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoPath(String path) {
        stopPlayback();
        player = new MediaPlayer();
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            public void onPrepared(android.media.MediaPlayer mp) {
                // Playback starts as soon as the player is prepared; Vitamio's VideoView, like
                // Android's, starts on prepare only after start() has been called.
                mp.start();
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared((MediaPlayer) mp);
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError((MediaPlayer) mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            if (onErrorListener != null)
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // Nothing is drawn, so there is no picture to scale
    public void setVideoLayout(int layout, float aspectRatio) {
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean isVideo() {
        return player != null && player.getVideoWidth() > 0 && player.getVideoHeight() > 0;
    }
}
