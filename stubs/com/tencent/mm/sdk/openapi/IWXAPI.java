// Plain stand-in for the WeChat SDK's API (implemented by WXApiImpl).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);
    void unregisterApp();
    /** Turns a request or response intent from WeChat into a call on handler; false if it carries neither. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
    boolean isWXAppInstalled();
    boolean isWXAppSupportAPI();
    /** Sends req to WeChat; false if the app is not registered or WeChat cannot take it. */
    boolean sendReq(BaseReq req);
}
