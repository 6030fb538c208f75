/*
 * Draws a GIF stretched to the view's size. loadGif decodes the file as a Movie and, if that
 * fails, as a still bitmap. onDraw then either draws that bitmap or picks the movie frame from the
 * time elapsed since loading, and invalidates again to keep the animation running.
 */
package com.lorrazo.ads.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放GIF动画的视图; 无法解码动画时显示第一帧.
 */
final class XGifView extends View {
	private Movie movie;
	private Bitmap frame;
	private long startTime;

	XGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	final boolean loadGif(String path) {
		movie = Movie.decodeFile(path);
		frame = movie == null ? BitmapFactory.decodeFile(path) : null;
		startTime = SystemClock.uptimeMillis();
		invalidate();
		return movie != null || frame != null;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		} else if (movie != null && movie.width() > 0 && movie.height() > 0) {
			int duration = movie.duration();
			// Elapsed time wraps at the duration, e.g. 2500 ms into a 1000 ms GIF shows the frame
			// at 500 ms; a zero duration stays on the first frame and avoids a modulo by zero.
			movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
			canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
			movie.draw(canvas, 0, 0);
			invalidate(); // 下一帧
		}
	}
}
