// Plain stand-in for the WeChat SDK's shared message (see openapi.WXApiImpl): title, description,
// thumb and one media object, written to and read from the request's intent extras.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public static final String EXTRA_TITLE = "wx_message_title";
    public static final String EXTRA_DESCRIPTION = "wx_message_description";
    public static final String EXTRA_THUMB = "wx_message_thumb";
    public static final String EXTRA_MEDIA_TYPE = "wx_message_media_type";

    /** The content of a message: text, image or webpage. */
    public interface IMediaObject {
        int type();
        void toBundle(Bundle bundle);
        void fromBundle(Bundle bundle);
    }

    public String title;
    public String description;
    /** Thumbnail image bytes (e.g. PNG). */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_DESCRIPTION, description);
        bundle.putByteArray(EXTRA_THUMB, thumbData);
        if (mediaObject != null) {
            bundle.putInt(EXTRA_MEDIA_TYPE, mediaObject.type());
            mediaObject.toBundle(bundle);
        }
    }

    public void fromBundle(Bundle bundle) {
        title = bundle.getString(EXTRA_TITLE);
        description = bundle.getString(EXTRA_DESCRIPTION);
        thumbData = bundle.getByteArray(EXTRA_THUMB);
        switch (bundle.getInt(EXTRA_MEDIA_TYPE)) {
            case WXTextObject.TYPE: mediaObject = new WXTextObject(); break;
            case WXImageObject.TYPE: mediaObject = new WXImageObject(); break;
            case WXWebpageObject.TYPE: mediaObject = new WXWebpageObject(); break;
            default: mediaObject = null; break;
        }
        if (mediaObject != null) mediaObject.fromBundle(bundle);
    }
}
