/*
 * Home-screen widget provider that draws one layout with an open button, an add-note button and a
 * summary of today. Both onReceive and onUpdate build a fresh RemoteViews and fill it through
 * updateViews. updateViews wires the two buttons, then shows either the next reminder later today
 * or a quiet-day line with the solar and lunar date.
 */
package com.dalritec.bqcalendar;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import com.dalritec.bqcalendar.utils.LunarCalendar;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.remind.AppWidgetNewNoteActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

@TargetApi(3)
public class SrlMiniAppwidgetReceiver extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // 收到任何广播都刷新 AppWidget
        ComponentName thisWidget = new ComponentName(context, SrlMiniAppwidgetReceiver.class);
        // Redraws every instance through the component name before super dispatches the broadcast,
        // so an update broadcast then reaches onUpdate and is drawn a second time for each widget
        // id.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // 更新 AppWidget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_mini_appwidget);
        updateViews(context, remoteViews);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 创建 AppWidget
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_mini_appwidget);
            updateViews(context, remoteViews);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateViews(Context context, RemoteViews remoteViews) {
        // Open click
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The open and add intents use different request codes, and FLAG_UPDATE_CURRENT reuses a
        // matching PendingIntent while replacing its extras.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 868, open, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.open, openPendingIntent);

        // Add click
        Intent add = new Intent(context, AppWidgetNewNoteActivity.class);
        add.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent addPendingIntent = PendingIntent.getActivity(context, 869, add, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add, addPendingIntent);

        // 显示今天接下来的第一个提醒
        Calendar calendar = Calendar.getInstance();
        BqRemindManager rm = BqRemindManager.getInstance();
        // Calendar.MONTH is zero-based and is passed to getReminds as is. The loop keeps the first
        // remind in list order that falls on today and is strictly later than now, so it is the
        // soonest one only if the list is in time order; a remind at exactly the current
        // millisecond is skipped.
        LinkedList<BqRemindManager.Remind> reminds = rm.getReminds(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        BqRemindManager.Remind recent = null;
        Calendar remindCal = Calendar.getInstance();
        for (BqRemindManager.Remind remind : reminds) {
            remindCal.setTimeInMillis(remind.time);
            if (calendar.get(Calendar.YEAR) == remindCal.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == remindCal.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH) == remindCal.get(Calendar.DAY_OF_MONTH)) {
                if (calendar.getTimeInMillis() < remindCal.getTimeInMillis()) {
                    recent = remind;
                    break;
                }
            }
        }
        // recent stays null both for an empty list and when every remind today is already past.
        if (recent == null) {
            // 今天无事
            LunarCalendar lc = new LunarCalendar(calendar.getTime());
            String lunar = " (" + lc.getLunarMonthString() + "月" + lc.getLunarDayString() + ")";
            // The lunar part is built into the pattern itself; month 4, day 7 prints as the year
            // followed by .4.7, with no zero padding.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d " + lunar);
            remoteViews.setTextViewText(R.id.title, "今天很清静");
            remoteViews.setViewVisibility(R.id.sub_title, View.GONE);
            remoteViews.setTextViewText(R.id.time, sdf.format(calendar.getTime()));
            // padding_left is shown only while the subtitle is hidden.
            remoteViews.setViewVisibility(R.id.padding_left, View.VISIBLE);
        } else {
            // 有事情
            LunarCalendar lc = new LunarCalendar(calendar.getTime());
            String lunar = "(" + lc.getLunarMonthString() + "月" + lc.getLunarDayString() + ")";
            // Formatted with remindCal, so the time shown is the reminder's own, in 24-hour HH:mm.
            SimpleDateFormat sdf = new SimpleDateFormat("今天" + lunar + " HH:mm");
            remoteViews.setTextViewText(R.id.title, recent.title);
            remoteViews.setViewVisibility(R.id.sub_title, View.VISIBLE);
            remoteViews.setTextViewText(R.id.sub_title, recent.content);
            remoteViews.setTextViewText(R.id.time, sdf.format(remindCal.getTime()));
            remoteViews.setViewVisibility(R.id.padding_left, View.GONE);
        }
    }
}
