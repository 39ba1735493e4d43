// Plain stand-in for the WeChat SDK's webpage content of a message (see WXMediaMessage).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public static final int TYPE = 3;
    public static final String EXTRA_WEBPAGE_URL = "wx_webpage_url";

    public String webpageUrl;

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_WEBPAGE_URL, webpageUrl);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        webpageUrl = bundle.getString(EXTRA_WEBPAGE_URL);
    }
}
