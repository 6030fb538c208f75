// Stand-in for Vitamio's MediaPlayer: the platform's android.media.MediaPlayer with Vitamio's listeners.
package io.vov.vitamio;

public class MediaPlayer extends android.media.MediaPlayer {
    public static final int VIDEOQUALITY_HIGH = 16;

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
