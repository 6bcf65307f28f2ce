/*
 * Static helpers: external storage mounted, network available, and a short text for a chat
 * message, using a localized label per message type.
 */
package com.torbero.chat.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.torbero.kandongman.R;

/**
 * 存储卡、网络状态，以及消息的简短文字（通知栏用）
 */
public class ImageStorageUtil {
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager or no active network both count as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/** 文字消息取原文，其他类型取类型名（图片带文件名），未知类型为空 */
	public static String getMessageDigest(EMMessage message, Context context) {
		switch (message.getType()) {
		case IMAGE:
			// The picture label and the file name are joined with no separator.
			return context.getString(R.string.picture) + ((ImageMessageBody) message.getBody()).getFileName();
		case VOICE:
			return context.getString(R.string.voice);
		case VIDEO:
			return context.getString(R.string.video);
		case TXT:
			return ((TextMessageBody) message.getBody()).getMessage();
		case FILE:
			return context.getString(R.string.file);
		default:
			return "";
		}
	}
}
