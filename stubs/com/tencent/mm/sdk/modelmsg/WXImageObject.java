// Plain stand-in for the WeChat SDK's image content of a message (see WXMediaMessage): image bytes
// or the path of an image file.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public static final int TYPE = 2;
    public static final String EXTRA_IMAGE_DATA = "wx_image_data";
    public static final String EXTRA_IMAGE_PATH = "wx_image_path";

    public byte[] imageData;
    public String imagePath;

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putByteArray(EXTRA_IMAGE_DATA, imageData);
        bundle.putString(EXTRA_IMAGE_PATH, imagePath);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        imageData = bundle.getByteArray(EXTRA_IMAGE_DATA);
        imagePath = bundle.getString(EXTRA_IMAGE_PATH);
    }
}
