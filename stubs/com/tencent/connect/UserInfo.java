// Stand-in for the QQ open SDK's UserInfo: getUserInfo completes, on the main thread, with the
// profile the system properties qq.nickname / qq.gender / qq.figureurl give (defaults "QQ用户",
// "男", ""), for the signed-in token; without a sign-in it reports an error.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null || !token.isSessionValid()) {
					listener.onError(new UiError(100030, "not signed in", null));
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("ret", 0);
					json.put("nickname", System.getProperty("qq.nickname", "QQ用户"));
					json.put("gender", System.getProperty("qq.gender", "男"));
					json.put("figureurl_qq_2", System.getProperty("qq.figureurl", ""));
				} catch (JSONException e) {
					// 不会发生
				}
				listener.onComplete(json);
			}
		});
	}
}
