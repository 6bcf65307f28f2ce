/*
 * Adapts the platform VideoView to VideoPlayer. setSizeParams stores the size that onMeasure
 * reports, and setVideoScale pushes one display size into both the layout params and the surface
 * buffer. The Vitamio listener setters do nothing, so only the platform MediaPlayer listeners
 * inherited from VideoView take effect.
 */
package com.torbero.player;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * 系统解码的播放视图，大小由 setVideoScale 决定（不再按视频比例收缩）。
 */
public class MyVideoView_Android extends VideoView implements VideoPlayer {
	private int videoWidth;
	private int videoHeight;

	public MyVideoView_Android(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the stored size only under an UNSPECIFIED spec; AT_MOST and EXACTLY
		// specs use the spec's own size, so the stored size stays 0 until setSizeParams runs.
		setMeasuredDimension(getDefaultSize(videoWidth, widthMeasureSpec),
				getDefaultSize(videoHeight, heightMeasureSpec));
	}

	@Override
	public void setSizeParams(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	public void setVideoScale(int width, int height, boolean fullScreen) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, height);
		}
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		// The surface buffer follows the requested view size rather than the video's own size.
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	// Vitamio 的监听器属于另一个解码器，系统解码视图不使用
	@Override
	public void setOnPreparedListener(io.vov.vitamio.MediaPlayer.OnPreparedListener l) {
	}

	@Override
	public void setOnCompletionListener(io.vov.vitamio.MediaPlayer.OnCompletionListener l) {
	}

	@Override
	public void setOnErrorListener(io.vov.vitamio.MediaPlayer.OnErrorListener l) {
	}
}
