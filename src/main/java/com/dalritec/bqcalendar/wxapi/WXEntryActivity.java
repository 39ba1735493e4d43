package com.dalritec.bqcalendar.wxapi;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dalritec.bqcalendar.RootActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The WeChat SDK delivers share and auth results to this activity.
 */
public class WXEntryActivity extends RootActivity implements IWXAPIEventHandler {

    public interface OnRespCallback {
        void onSendMessageToWXResp(SendMessageToWX.Resp resp);
    }

    /**
     * The list is static and unsynchronized, so registered callbacks stay reachable until
     * unregistered. A callback registered twice is called twice, and each remove drops one entry.
     */
    private static List<OnRespCallback> onRespCallbacks = new ArrayList<OnRespCallback>();

    public static void registerOnRespCallback(OnRespCallback callback) {
        if (callback != null) {
            onRespCallbacks.add(callback);
        }
    }

    public static void unregisterOnRespCallback(OnRespCallback callback) {
        if (callback != null) {
            onRespCallbacks.remove(callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatHelper weChatHelper = WeChatHelper.getInstance(this);
        // This does nothing unless registerApp was already called on the shared WeChatHelper.
        // An intent with nothing to handle closes the activity at once.
        if (!weChatHelper.handleIntent(getIntent(), this)) finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the activity stays open until the WeChat result finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // do nothing but close
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp resp = (SendMessageToWX.Resp) baseResp;
            // Callbacks must not register or unregister during dispatch, because the ArrayList
            // iterator would throw ConcurrentModificationException.
            for (OnRespCallback callback : onRespCallbacks) {
                if (callback != null) {
                    callback.onSendMessageToWXResp(resp);
                }
            }
        }
        // Every response closes this activity; only share responses reach the callbacks.
        finish();
    }
}
