// Plain stand-in for the WeChat SDK's text content of a message (see WXMediaMessage).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public static final int TYPE = 1;
    public static final String EXTRA_TEXT = "wx_text";

    public String text;

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TEXT, text);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        text = bundle.getString(EXTRA_TEXT);
    }
}
