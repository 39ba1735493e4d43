/*
 * Hands the stored month layout style to the root activity whenever the app-wide update action is
 * broadcast. register stores the activity before registering, so onReceive can reach it, and a
 * null activity skips registration. unregister also replaces the stored activity with its
 * argument.
 */
package com.dalritec.bqcalendar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalritec.bqcalendar.RootActivity;
import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.fragment.CalendarFragment;

public class MonthStyleReceiver extends BroadcastReceiver {
    private RootActivity activity;
    private static final String ACTION = "MonthStyleReceiver.UpdateMonthStyle";

    public static void updateMonthStyle() {
        Intent intent = new Intent(ACTION);
        SrlApplication.getMe().sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens until register has stored an activity.
        if (activity != null) {
            CalendarFragment.Style style = Utils.getCalendarMonthStyle();
            activity.onUpdateMonthStyle(style);
        }
    }

    public void register(RootActivity activity) {
        this.activity = activity;
        if (this.activity != null) this.activity.registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister(RootActivity activity) {
        this.activity = activity;
        if (this.activity != null) this.activity.unregisterReceiver(this);
    }
}
