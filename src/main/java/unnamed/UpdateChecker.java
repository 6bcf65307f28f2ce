/*
 * Queries the update API with the device id and, on a parseable reply, passes the version fields
 * to the handler. The request runs on android-async-http, whose reply comes back through the
 * TextResponseHandler subclass.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.torbero.kandongman.DongManApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器查询最新版本。查询成功时把 versionCode、version、size、url、newFeature 放进消息的 Bundle
 * 发给 handler；网络不通或解析失败则不发消息。
 */
public class UpdateChecker {
	private Context context;
	private Handler handler;

	public UpdateChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void chechUpdate() {
		if (!NetworkUtil.dataConnected(context)) {
			return;
		}
		String url = AppConstants2.CHECK_UPDATE_API_URL + "&did=" + DongManApplication.deviceId;
		// TextResponseHandler keeps this anonymous handler alive until its request finishes, so
		// nothing else needs to hold it.
		new AsyncHttpClient().get(url, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject version = new JSONObject(content).getJSONObject("version");
					Bundle data = new Bundle();
					// versionCode is required: when it is missing, a JSONException ends the
					// callback before any message is sent. The other fields use optString, so
					// absent ones become empty strings.
					data.putInt("versionCode", version.getInt("versionCode"));
					data.putString("version", version.optString("version"));
					data.putString("size", version.optString("size"));
					data.putString("url", version.optString("url"));
					data.putString("newFeature", version.optString("newFeature"));
					Message msg = handler.obtainMessage();
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
