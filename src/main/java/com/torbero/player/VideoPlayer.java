/*
 * Common control surface for both decoder views, so player code can hold either one without
 * knowing which decoder runs. The playback and view methods match ones the views already inherit
 * from their VideoView and SurfaceView ancestors. Each listener setter comes in a platform and a
 * Vitamio overload, and each view leaves the other decoder's overloads as no-ops.
 */
package com.torbero.player;

import android.view.SurfaceHolder;
import android.view.ViewGroup;

/**
 * 播放器视图的公共接口：系统解码(MyVideoView_Android)与软解码(MyVideoView_Vitamio)。
 * 每种监听器都有系统 MediaPlayer 与 Vitamio MediaPlayer 两个版本，视图只接受自己解码器的那一种。
 */
public interface VideoPlayer {

	void start();

	void pause();

	boolean isPlaying();

	void seekTo(int msec);

	void stopPlayback();

	void setVideoPath(String path);

	int getBufferPercentage();

	int getWidth();

	SurfaceHolder getHolder();

	void setLayoutParams(ViewGroup.LayoutParams params);

	/** 视频本身的宽高 */
	void setSizeParams(int videoWidth, int videoHeight);

	/** 视图显示的宽高，fullScreen 时拉伸铺满 */
	void setVideoScale(int width, int height, boolean fullScreen);

	void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener l);

	void setOnPreparedListener(io.vov.vitamio.MediaPlayer.OnPreparedListener l);

	void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener l);

	void setOnCompletionListener(io.vov.vitamio.MediaPlayer.OnCompletionListener l);

	void setOnErrorListener(android.media.MediaPlayer.OnErrorListener l);

	void setOnErrorListener(io.vov.vitamio.MediaPlayer.OnErrorListener l);
}
