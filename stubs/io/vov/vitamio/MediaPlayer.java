// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (a native software decoder that cannot run here):
// it keeps the video size and duration that its VideoView gives it and decodes nothing.
package io.vov.vitamio;

import android.view.SurfaceHolder;

public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public int videoWidth;
	public int videoHeight;
	public long duration;
	SurfaceHolder display;

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public long getDuration() {
		return duration;
	}

	public void setDisplay(SurfaceHolder sh) {
		display = sh;
	}

	public void reset() {
		videoWidth = 0;
		videoHeight = 0;
		duration = 0;
	}
}
