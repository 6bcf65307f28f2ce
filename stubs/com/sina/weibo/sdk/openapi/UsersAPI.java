// Stand-in for the Weibo SDK's UsersAPI. show(uid) answers, on the main thread, with the user
// JSON the Weibo API would give, its name, avatar and gender from the system properties
// weibo.name / weibo.avatar / weibo.gender (defaults "微博用户", "", "m").
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	private final Oauth2AccessToken token;

	public UsersAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null || !token.isSessionValid()) {
					listener.onWeiboException(new WeiboException("invalid access token"));
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("id", String.valueOf(uid));
					json.put("name", System.getProperty("weibo.name", "微博用户"));
					json.put("avatar_large", System.getProperty("weibo.avatar", ""));
					json.put("gender", System.getProperty("weibo.gender", "m"));
					json.put("description", "");
				} catch (JSONException e) {
					// 不会发生
				}
				listener.onComplete(json.toString());
			}
		});
	}
}
