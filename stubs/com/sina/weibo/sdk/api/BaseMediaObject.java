// Stand-in for the Weibo SDK's BaseMediaObject.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
