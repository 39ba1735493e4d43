package com.dalritec.bqcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the lists of its RemindsActivity on each broadcast it is registered for.
 */
public class RemindsReceiver extends BroadcastReceiver {
    private RemindsActivity activity;

    public RemindsReceiver(RemindsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshReminds();
    }
}
