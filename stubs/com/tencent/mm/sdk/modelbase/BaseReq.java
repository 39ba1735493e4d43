// Plain stand-in for the WeChat SDK's request base (see openapi.WXApiImpl): a request travels to
// WeChat as intent extras written by toBundle and read back by fromBundle.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    /** Extra holding the request's type; an intent with it carries a request. */
    public static final String EXTRA_TYPE = "wx_req_type";
    public static final String EXTRA_TRANSACTION = "wx_transaction";

    /** Comes back unchanged in the response to this request. */
    public String transaction;

    /** The TYPE of the request's class, e.g. SendMessageToWX.TYPE. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(EXTRA_TYPE, getType());
        bundle.putString(EXTRA_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(EXTRA_TRANSACTION);
    }
}
