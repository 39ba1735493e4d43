// Plain stand-in for the WeChat SDK's share message request and response (see openapi.WXApiImpl).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
    public static final int TYPE = 2;

    public static class Req extends BaseReq {
        /** Scenes: a chat, or the timeline (moments). */
        public static final int WXSceneSession = 0;
        /**
         * The WeChat SDK also defines WXSceneFavorite, scene 2, which this stub leaves out.
         */
        public static final int WXSceneTimeline = 1;
        public static final String EXTRA_SCENE = "wx_scene";

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt(EXTRA_SCENE, scene);
            if (message != null) message.toBundle(bundle);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scene = bundle.getInt(EXTRA_SCENE);
            message = new WXMediaMessage();
            message.fromBundle(bundle);
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return TYPE;
        }
    }

    private SendMessageToWX() {}
}
