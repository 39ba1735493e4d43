package com.dalritec.bqcalendar;

import com.dalritec.bqcalendar.wxapi.WeChatHelper;
import com.dalritec.bquick.BqApplication;

public class SrlApplication extends BqApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per process at startup, before any activity can share.
        WeChatHelper weChatHelper = WeChatHelper.getInstance(this);
        weChatHelper.registerApp();
    }
}
