/*
 * Handles a tap on one chat voice message. It first stops any voice already playing, then plays
 * this message's local file, explains why it can't, or refetches a failed download on a background
 * thread. The playback state is static, so all listeners share a single current player, and
 * setPlaying writes every copy of that state together. Starting playback runs the icon's frame
 * animation and, for an unacknowledged incoming message, sends a read receipt. Completion or
 * stopPlayVoice resets the animation, releases the player and refreshes the adapter.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

import java.io.File;

import unnamed.ToastUtil;

/**
 * 点击语音消息：播放（再点停止），收到的语音播放后标为已听并隐藏未听红点。
 * 同一时间只播放一条：isPlayingVoice/currentInstance 与 isPlaying/currentPlayListener 是同一状态的两个名字
 */
public class VoiceClickListener implements View.OnClickListener {
	public static boolean isPlayingVoice = false;
	public static VoiceClickListener currentInstance;
	public static boolean isPlaying = false;
	public static VoiceClickListener currentPlayListener;
	/**
	 * Id of the message now playing, so a second tap on that same message only stops it.
	 */
	private static String playMsgId;

	private EMMessage message;
	private VoiceMessageBody voiceBody;
	private ImageView voiceIcon;
	private ImageView unreadDot;
	private BaseAdapter adapter;
	private Activity activity;
	private MediaPlayer mediaPlayer;

	public VoiceClickListener(EMMessage message, ImageView voiceIcon, ImageView unreadDot, BaseAdapter adapter,
			Activity activity, String chatId) {
		this.message = message;
		this.voiceBody = (VoiceMessageBody) message.getBody();
		this.voiceIcon = voiceIcon;
		this.unreadDot = unreadDot;
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Whatever is playing is stopped first, and a tap on the message already playing ends
		// there as a stop toggle.
		if (isPlaying && currentPlayListener != null) {
			boolean same = message.getMsgId().equals(playMsgId);
			currentPlayListener.stopPlayVoice();
			if (same)
				return;
		}
		String path = voiceBody.getLocalUrl();
		// Sent messages, and received ones whose status is SUCCESS, play from their local file
		// when that file exists.
		if (message.direct == EMMessage.Direct.SEND || message.status == EMMessage.Status.SUCCESS) {
			if (path != null && new File(path).exists())
				playVoice(path);
			else
				ToastUtil.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
		} else if (message.status == EMMessage.Status.INPROGRESS) {
			ToastUtil.makeText(activity, "正在下载语音，稍后点击", Toast.LENGTH_SHORT).show();
		} else {
			// 下载失败的重新获取
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The fetch runs off the UI thread, and the adapter refresh is posted back to
					// the UI thread so the row redraws with its new status.
					EMChatManager.getInstance().asyncFetchMessage(message);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
	}

	private void playVoice(String path) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so an unreadable file fails here and reaches the catch
			// before any shared state or animation has changed.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			ToastUtil.makeText(activity, "语音无法播放", Toast.LENGTH_SHORT).show();
			return;
		}
		// Shared playing state is set only after start succeeds, which points later taps at this
		// listener's player.
		setPlaying(this);
		Drawable background = voiceIcon.getBackground();
		if (background instanceof AnimationDrawable)
			((AnimationDrawable) background).start();
		// isAcked is set before the receipt is sent so a repeat play doesn't resend it; if sending
		// throws, the flag is reset and the next play tries again.
		if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
			message.isAcked = true;
			if (unreadDot != null)
				unreadDot.setVisibility(View.INVISIBLE);
			try {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
			} catch (Exception e) {
				message.isAcked = false;
			}
		}
	}

	public void stopPlayVoice() {
		Drawable background = voiceIcon.getBackground();
		if (background instanceof AnimationDrawable) {
			((AnimationDrawable) background).stop();
			((AnimationDrawable) background).selectDrawable(0);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Clears the shared state and refreshes the list so the rows redraw as idle.
		setPlaying(null);
		adapter.notifyDataSetChanged();
	}

	private void setPlaying(VoiceClickListener listener) {
		isPlayingVoice = isPlaying = listener != null;
		currentInstance = currentPlayListener = listener;
		playMsgId = listener == null ? null : listener.message.getMsgId();
	}
}
