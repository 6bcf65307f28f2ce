/*
 * Plays a GIF held in memory with android.graphics.Movie, scaled to fit the view. onDraw derives
 * the frame time from uptime since movieStart and keeps requesting a redraw each animation frame
 * while not paused. setPaused freezes the current frame and later resumes from it.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放gif表情的View，可暂停
 */
public class MyGifView extends View {
	private Movie movie;
	private long movieStart;
	private int currentAnimationTime;
	private boolean paused;

	public MyGifView(Context context) {
		super(context);
	}

	public MyGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieByteArray(byte[] data) {
		movie = data == null ? null : Movie.decodeByteArray(data, 0, data.length);
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// 继续播放时从暂停的那一帧接着走
		if (!paused)
			movieStart = android.os.SystemClock.uptimeMillis() - currentAnimationTime;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null)
			return;
		if (!paused) {
			long now = android.os.SystemClock.uptimeMillis();
			// A movieStart of 0, set by setMovieByteArray, makes the first drawn frame the start
			// of playback.
			if (movieStart == 0)
				movieStart = now;
			// A zero duration would make the modulo throw, so such movies loop on a 1000 ms clock.
			int duration = movie.duration() == 0 ? 1000 : movie.duration();
			currentAnimationTime = (int) ((now - movieStart) % duration);
		}
		movie.setTime(currentAnimationTime);
		// The scale comes from the tighter axis, so a 100×50 movie in a 300×100 view scales by 2.
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (!paused)
			postInvalidateOnAnimation();
	}
}
