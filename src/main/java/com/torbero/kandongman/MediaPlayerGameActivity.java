/*
 * Plays the video at the extra "video_url" full screen and in landscape, in a MyVideoView_Android
 * added to layout_player. Playback starts as soon as the player reports it is prepared. The play
 * button toggles between pause and start and swaps its icon to match, and onPause pauses and
 * resets the icon. Completion closes the screen, and a playback error closes it after a toast.
 * onDestroy stops playback before the activity is torn down.
 */
package com.torbero.kandongman;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbero.player.MyVideoView_Android;
import com.torbero.player.VideoPlayer;

import unnamed.ToastUtil;

/**
 * 游戏视频播放页：横屏全屏用系统解码播放 extra “video_url”，播完自动关闭。
 */
public class MediaPlayerGameActivity extends BaseActivity {
	/**
	 * Typed as VideoPlayer for the player calls and cast to View when added to the layout.
	 */
	private VideoPlayer videoView;
	private ImageView playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the first layout is already full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.player_game);
		ViewGroup playerLayout = (ViewGroup) findViewById(R.id.layout_player);
		playButton = (ImageView) findViewById(R.id.bt_play);
		videoView = new MyVideoView_Android(this);
		videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		playerLayout.addView((View) videoView);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				playButton.setImageResource(R.drawable.mov_icon_pause);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ToastUtil.makeText(MediaPlayerGameActivity.this, "视频无法播放", Toast.LENGTH_SHORT).show();
				finish();
				// Returning true reports the error as handled to the player.
				return true;
			}
		});
		String url = getIntent().getStringExtra("video_url");
		// Without a URL no path is set, so nothing triggers the prepared listener and playback
		// never starts on its own.
		if (url != null) {
			videoView.setVideoPath(url);
		}
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
					playButton.setImageResource(R.drawable.mov_icon_play);
				} else {
					videoView.start();
					playButton.setImageResource(R.drawable.mov_icon_pause);
				}
			}
		});
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a playing video is paused, and the icon switches to play so the next tap on the
		// button resumes it.
		if (videoView.isPlaying()) {
			videoView.pause();
			playButton.setImageResource(R.drawable.mov_icon_play);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops playback before super.onDestroy, while the view still belongs to a live activity.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
