/*
 * Relays the "CalendarStyleReceiver.UpdateCalendarStyle" broadcast, sent from the application
 * context, to one activity's refreshStyle. registerActivity stores the activity and registers this
 * receiver with it. Until then onReceive does nothing.
 */
package com.dalritec.bqcalendar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalritec.bqcalendar.RootActivity;
import com.dalritec.bqcalendar.SrlApplication;

public class CalendarStyleReceiver extends BroadcastReceiver {
    /**
     * 记录注册本 Receiver 的 Activity
     */
    private RootActivity activity;

    /**
     * 发送刷新日历广播通知
     */
    public static void sendUpdateBroadcast() {
        SrlApplication.getMe().sendBroadcast(new Intent("CalendarStyleReceiver.UpdateCalendarStyle"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity != null) {
            activity.refreshStyle();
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
            this.activity.registerReceiver(this, new IntentFilter("CalendarStyleReceiver.UpdateCalendarStyle"));
        }
    }

    /**
     * 注销通知
     *
     * @param activity 已注册该广播通知的 Activity
     */
    public void unregisterActivity(RootActivity activity) {
        // The stored activity is replaced by the argument. Passing null clears it without
        // unregistering, so later broadcasts are ignored.
        this.activity = activity;
        if (this.activity != null) {
            this.activity.unregisterReceiver(this);
        }
    }
}
