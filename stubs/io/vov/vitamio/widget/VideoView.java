// Stand-in for Vitamio's io.vov.vitamio.widget.VideoView: a SurfaceView that "plays" a path with a
// clock instead of the native decoder. It prepares on the next frame, reports a duration (read from
// the file or stream by the platform's MediaMetadataRetriever where it can, else none), advances
// the position while playing, completes at the end and shows no picture.
package io.vov.vitamio.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.HashMap;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {
	private final MediaPlayer player = new MediaPlayer();
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private String path;
	private boolean prepared;
	private boolean playing;
	private long position;
	private long startedAt;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletion = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onError = l;
	}

	public void setVideoPath(String p) {
		path = p;
		prepared = false;
		playing = false;
		position = 0;
		player.reset();
		post(new Runnable() {
			@Override
			public void run() {
				prepare();
			}
		});
	}

	private void prepare() {
		if (path == null) {
			return;
		}
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http")) {
				r.setDataSource(path, new HashMap<String, String>());
			} else {
				r.setDataSource(path);
			}
			player.duration = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			player.videoWidth = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			player.videoHeight = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			// no metadata: the duration stays 0
		} finally {
			try {
				r.release();
			} catch (Exception e) {
			}
		}
		prepared = true;
		// A source that cannot be read still counts as prepared here, with zero duration, and the
		// error listener is never called, unlike Vitamio, which reports a failed open through
		// OnErrorListener.
		if (onPrepared != null) {
			onPrepared.onPrepared(player);
		}
	}

	private static long parse(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (!playing) {
				return;
			}
			if (player.duration > 0 && getCurrentPosition() >= player.duration) {
				position = player.duration;
				playing = false;
				if (onCompletion != null) {
					onCompletion.onCompletion(player);
				}
				return;
			}
			postDelayed(this, 500);
		}
	};

	public void start() {
		// A start() before preparing is dropped here, while Vitamio's VideoView remembers it and
		// starts playing once prepared.
		if (!prepared || playing) {
			return;
		}
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		postDelayed(ticker, 500);
	}

	public void pause() {
		if (playing) {
			position = getCurrentPosition();
			playing = false;
			removeCallbacks(ticker);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public void seekTo(long msec) {
		position = Math.max(0, msec);
		startedAt = SystemClock.uptimeMillis();
	}

	public long getCurrentPosition() {
		long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
		return player.duration > 0 ? Math.min(p, player.duration) : p;
	}

	public long getDuration() {
		return player.duration;
	}

	public int getBufferPercentage() {
		// A fixed value, 100 once prepared and 0 before, where Vitamio reports how much of the
		// stream has buffered.
		return prepared ? 100 : 0;
	}

	public void stopPlayback() {
		removeCallbacks(ticker);
		playing = false;
		prepared = false;
		path = null;
		position = 0;
		player.reset();
	}
}
