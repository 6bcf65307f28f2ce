/*
 * Adapts Vitamio's software-decoding VideoView to VideoPlayer the same way as the platform view:
 * onMeasure reports the size stored by setSizeParams, and setVideoScale sets the layout params and
 * surface buffer together. seekTo bridges the interface's int to Vitamio's long. The platform
 * MediaPlayer listener setters do nothing, so only Vitamio's inherited listeners are used.
 */
package com.torbero.player;

import android.content.Context;
import android.view.ViewGroup;

import io.vov.vitamio.widget.VideoView;

/**
 * Vitamio 软解码的播放视图。
 */
public class MyVideoView_Vitamio extends VideoView implements VideoPlayer {
	private int videoWidth;
	private int videoHeight;

	public MyVideoView_Vitamio(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Under AT_MOST or EXACTLY the spec's size wins, and only an UNSPECIFIED spec uses the
		// stored video size.
		setMeasuredDimension(getDefaultSize(videoWidth, widthMeasureSpec),
				getDefaultSize(videoHeight, heightMeasureSpec));
	}

	@Override
	public void seekTo(int msec) {
		// Vitamio's VideoView seeks by a long, so the interface's int milliseconds are widened and
		// passed on unchanged.
		super.seekTo((long) msec);
	}

	@Override
	public void setSizeParams(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	public void setVideoScale(int width, int height, boolean fullScreen) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Layout params are null until the view is given some, so a fresh set is built; width and
		// height are written in either case.
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, height);
		}
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	// 系统 MediaPlayer 的监听器属于另一个解码器，软解码视图不使用
	@Override
	public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener l) {
	}

	@Override
	public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener l) {
	}

	@Override
	public void setOnErrorListener(android.media.MediaPlayer.OnErrorListener l) {
	}
}
