// Plain stand-in for the WeChat SDK's login (auth) request and response (see openapi.WXApiImpl).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static final int TYPE = 1;
    public static final String EXTRA_SCOPE = "wx_auth_scope";
    public static final String EXTRA_STATE = "wx_auth_state";
    public static final String EXTRA_CODE = "wx_auth_code";

    /**
     * No checkArgs here, so nothing checks scope before sending, unlike the WeChat SDK, whose
     * Req.checkArgs rejects a request with an empty scope.
     */
    public static class Req extends BaseReq {
        public String scope;
        /** Comes back unchanged in the response. */
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(EXTRA_SCOPE, scope);
            bundle.putString(EXTRA_STATE, state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scope = bundle.getString(EXTRA_SCOPE);
            state = bundle.getString(EXTRA_STATE);
        }
    }

    public static class Resp extends BaseResp {
        /** The code granted by the user, when errCode is ERR_OK. */
        public String code;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(EXTRA_CODE, code);
            bundle.putString(EXTRA_STATE, state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString(EXTRA_CODE);
            state = bundle.getString(EXTRA_STATE);
        }
    }

    private SendAuth() {}
}
