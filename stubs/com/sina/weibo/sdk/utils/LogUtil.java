// Stand-in for the Weibo SDK's (com.sina.weibo.sdk) LogUtil, which the app uses as a logger.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
