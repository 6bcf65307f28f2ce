// Stand-in for the WeChat open SDK's (old com.tencent.mm.sdk.openapi package) IWXAPI, which no
// registry serves.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
