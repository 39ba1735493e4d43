/*
 * Handles incoming broadcasts by first asking BqRemindManager to refresh its alarms. Then, only
 * for the application's remind action, it turns the alarm's time extra into a notification. That
 * one time value looks up the remind and sets the day ItemDetailActivity opens on, the
 * PendingIntent request code and the notification id.
 */
package com.dalritec.remind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dalritec.R;
import com.dalritec.bqcalendar.ItemDetailActivity;
import com.dalritec.bquick.BqApplication;
import com.dalritec.bquick.BqRemindManager;

import java.util.Calendar;

public class RemindReceiver extends BroadcastReceiver {
    /**
     * A public no-argument constructor lets the system create the receiver.
     */
    public RemindReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 遍历更新Alarm管理器
        BqRemindManager rm = BqRemindManager.getInstance();
        // The refresh runs for every action delivered here, not only the remind action.
        rm.updateRemindAlarm();
        // Alarm管理器通知提醒
        if (BqApplication.getMe().getRemindReceiverAction().equals(intent.getAction())) {
            // The time in milliseconds identifies the remind; a missing extra yields 0.
            long time = intent.getLongExtra("BQuick.RemindBroadcast.Time", 0);
            BqRemindManager.Remind remind = rm.getRemindDetailWithTime(time);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            // Activity
            Intent detailIntent = new Intent(context, ItemDetailActivity.class);
            // Month is Calendar's zero-based value, the same numbering the note dialogs use.
            detailIntent.putExtra("year", cal.get(Calendar.YEAR));
            detailIntent.putExtra("month", cal.get(Calendar.MONTH));
            detailIntent.putExtra("day", cal.get(Calendar.DAY_OF_MONTH));
            // Each remind's time is its request code, so every notification keeps its own day.
            PendingIntent pi = PendingIntent.getActivity(context, (int) time, detailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Extend
            NotificationCompat.WearableExtender we = new NotificationCompat.WearableExtender()
                    .setHintHideIcon(false)
                    .setBackground(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher_big));
            // Notification
            Notification notification = new NotificationCompat.Builder(context)
                    .setTicker(remind.title)
                    .setContentTitle(remind.title)
                    .setContentText(remind.content)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher))
                    .setDefaults(Notification.DEFAULT_SOUND |
                            Notification.DEFAULT_VIBRATE |
                            Notification.DEFAULT_LIGHTS)
                    .extend(we)
                    .build();
            // NotificationManager
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the remind's time cut to its low 32 bits, so posting again for the same
            // remind replaces its notification rather than adding a second one.
            nm.notify((int) remind.time, notification);
        }
    }
}
