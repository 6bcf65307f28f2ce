// Stand-in for the QQ open SDK's Tencent entry point (sign-in and share), which no registry serves.
// No QQ app or server is reached. login() completes, on the main thread, with the identity the
// system properties qq.openid / qq.access_token give (defaults "qq_test_openid" / "qq_test_token");
// shareToQQ/shareToQzone keep the Bundle as sent (lastShare) and complete with it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** The last share request as sent, for whoever checks it. */
	public static Bundle lastShare;

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject values = new JSONObject();
		try {
			values.put("openid", System.getProperty("qq.openid", "qq_test_openid"));
			values.put("access_token", System.getProperty("qq.access_token", "qq_test_token"));
			values.put("expires_in", "7776000");
			values.put("ret", 0);
		} catch (JSONException e) {
			// 不会发生
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
		return 0;
	}

	public void logout(Context context) {
		token.setAccessToken(null, null);
		token.setOpenId(null);
	}

	public QQToken getQQToken() {
		return token;
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	private void share(final Bundle params, final IUiListener listener) {
		lastShare = params;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}
}
