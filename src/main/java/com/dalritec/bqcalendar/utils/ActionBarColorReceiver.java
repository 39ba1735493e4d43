/*
 * Repaints one action bar with the stored theme color whenever the app-wide update action is
 * broadcast. The static sender posts the intent through the application object. An instance
 * receives it only between register and unregister on an activity. A null bar or activity turns
 * those steps into no-ops.
 */
package com.dalritec.bqcalendar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bquick.BqActionBar;
import com.dalritec.bquick.BqActivity;

public class ActionBarColorReceiver extends BroadcastReceiver {
    private static final String ACTION = "ActionBarColorReceiver.UpdateActionBarBackgroundColor";
    private BqActionBar actionBar;

    /**
     * Any caller may trigger this, and every registered instance repaints its own bar.
     */
    public static void updateActionBarBackgroundColor() {
        Intent intent = new Intent(ACTION);
        SrlApplication.getMe().sendBroadcast(intent);
    }

    public ActionBarColorReceiver(BqActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (actionBar != null) {
            actionBar.setBackgroundColor(Utils.getThemeColor());
        }
    }

    public void register(BqActivity activity) {
        if (activity != null) {
            activity.registerReceiver(this, new IntentFilter(ACTION));
        }
    }

    public void unregister(BqActivity activity) {
        if (activity != null) {
            activity.unregisterReceiver(this);
        }
    }
}
