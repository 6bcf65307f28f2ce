// Stand-in for the Weibo SDK's SsoHandler. No Weibo app or server is reached: authorize()
// completes, on the main thread, with the identity the system property weibo.uid gives (default
// "1000000001") and a token valid for a day. authorizeCallBack has nothing to forward.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private final WeiboAuth auth;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		this.auth = auth;
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", System.getProperty("weibo.uid", "1000000001"));
		values.putString("access_token", "weibo_token_" + auth.getAppKey());
		values.putString("expires_in", "86400");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
