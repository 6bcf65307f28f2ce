// Stand-in for the WeChat open SDK's WXAPIFactory. No WeChat app is reached: the API keeps each
// request as sent (lastReq) and reports it delivered once registerApp was called.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** The last request sent through any IWXAPI, for whoever checks it. */
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (registered == null) {
					return false;
				}
				lastReq = req;
				return true;
			}
		};
	}
}
