// Plain stand-in for the WeChat app and SDK. WeChat counts as installed when package com.tencent.mm is,
// and as supporting the API when it has an activity for ACTION_REQ. sendReq starts that activity with
// the request in the extras (BaseReq.toBundle) plus the app id, the caller's package and the caller's
// entry activity (<package>.wxapi.WXEntryActivity), where WeChat sends its reply: an intent whose
// extras BaseResp.toBundle wrote, which handleIntent turns back into a response.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXApiImpl implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** Action of the intents that carry requests to WeChat. */
    public static final String ACTION_REQ = "com.tencent.mm.sdk.action.REQ";
    public static final String EXTRA_APP_ID = "wx_app_id";
    public static final String EXTRA_CALLER_PACKAGE = "wx_caller_package";
    public static final String EXTRA_ENTRY_ACTIVITY = "wx_entry_activity";

    private final Context context;
    private String appId;
    private boolean registered;

    /** checkSignature: this stand-in has no WeChat signature to check. */
    WXApiImpl(Context context, String appId, boolean checkSignature) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        registered = true;
        return true;
    }

    @Override
    public void unregisterApp() {
        registered = false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return false;
        if (extras.containsKey(BaseResp.EXTRA_TYPE)) {
            BaseResp resp;
            switch (extras.getInt(BaseResp.EXTRA_TYPE)) {
                case SendMessageToWX.TYPE: resp = new SendMessageToWX.Resp(); break;
                case SendAuth.TYPE: resp = new SendAuth.Resp(); break;
                default: return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
        if (extras.containsKey(BaseReq.EXTRA_TYPE)) {
            BaseReq req;
            switch (extras.getInt(BaseReq.EXTRA_TYPE)) {
                case SendMessageToWX.TYPE: req = new SendMessageToWX.Req(); break;
                case SendAuth.TYPE: req = new SendAuth.Req(); break;
                default: return false;
            }
            req.fromBundle(extras);
            handler.onReq(req);
            return true;
        }
        return false;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return context.getPackageManager().resolveActivity(new Intent(ACTION_REQ).setPackage(WECHAT_PACKAGE), 0) != null;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!registered) return false;
        if (req.transaction == null) req.transaction = String.valueOf(System.currentTimeMillis());
        Bundle extras = new Bundle();
        req.toBundle(extras);
        Intent intent = new Intent(ACTION_REQ);
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_ENTRY_ACTIVITY, context.getPackageName() + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
