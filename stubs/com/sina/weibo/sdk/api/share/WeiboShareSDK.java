// Stand-in for the Weibo SDK's WeiboShareSDK. No Weibo app is reached: the API keeps each request
// as sent (lastRequest) and answers it, as Weibo does, with a new intent to the sending activity
// (FLAG_ACTIVITY_SINGLE_TOP, so it arrives in onNewIntent) that handleWeiboResponse turns into an
// errCode 0 response. The system property weibo.installed=false makes the Weibo app absent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "_weibo_transaction";

	/** The last request sent, for whoever checks it. */
	public static BaseRequest lastRequest;

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			private boolean registered;

			@Override
			public boolean registerApp() {
				registered = isWeiboAppInstalled();
				return registered;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return !"false".equals(System.getProperty("weibo.installed"));
			}

			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				if (!registered) {
					return false;
				}
				lastRequest = request;
				Intent reply = new Intent(context, context.getClass());
				reply.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (!(context instanceof Activity)) {
					reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				reply.putExtra(EXTRA_ERRCODE, 0);
				reply.putExtra(EXTRA_TRANSACTION, request.transaction);
				context.startActivity(reply);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 2);
				response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
