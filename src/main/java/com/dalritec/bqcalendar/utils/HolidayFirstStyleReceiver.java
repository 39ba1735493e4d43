package com.dalritec.bqcalendar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalritec.bqcalendar.RootActivity;
import com.dalritec.bqcalendar.SrlApplication;

/**
 * Passes "HolidayFirstStyleReceiver.HolidayFirstStyle" on to one activity, which reapplies
 * the stored calendar show style. It keeps only the last activity given to it.
 */
public class HolidayFirstStyleReceiver extends BroadcastReceiver {
    /**
     * 记录注册本 Receiver 的 Activity
     */
    private RootActivity activity;

    /**
     * 发送刷新日历广播通知
     */
    public static void sendHolidayFirstBroadcast() {
        SrlApplication.getMe().sendBroadcast(new Intent("HolidayFirstStyleReceiver.HolidayFirstStyle"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity != null) {
            activity.applyStyle(Utils.getCalendarShowStyle());
        }
    }

    /**
     * 注册通知
     *
     * @param activity 注册该广播通知的 Activity
     */
    public void registerActivity(RootActivity activity) {
        this.activity = activity;
        if (this.activity != null) {
            this.activity.registerReceiver(this, new IntentFilter("HolidayFirstStyleReceiver.HolidayFirstStyle"));
        }
    }

    /**
     * 注销通知
     *
     * @param activity 已注册该广播通知的 Activity
     */
    public void unregisterActivity(RootActivity activity) {
        // This overwrites the stored activity. A null argument leaves the receiver registered. A
        // different activity from the registering one makes unregisterReceiver throw.
        this.activity = activity;
        if (this.activity != null) {
            this.activity.unregisterReceiver(this);
        }
    }
}
