package com.dalritec.remind;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalritec.R;
import com.dalritec.bqcalendar.ItemDetailActivity;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqGroupListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the alarm of the next reminder fires into RemindReceiver, whose notification opens the day. */
@RunWith(RobolectricTestRunner.class)
public class RemindReceiverTest {

    @Before
    public void clearReminds() {
        BqRemindManager rm = BqRemindManager.getInstance();
        for (BqRemindManager.Remind r : rm.getReminds()) rm.deleteRemind(r);
        for (BqRemindManager.Remind r : rm.getNotes()) rm.deleteRemind(r);
    }

    @Test
    public void alarmPostsNotificationThatOpensTheDayAndBootSetsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        BqRemindManager.getInstance().insertNewRemind(true, at.getTimeInMillis(), "开会", "三楼会议室");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        // From Android 8 a manifest receiver gets only broadcasts addressed to its app.
        assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("开会", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("三楼会议室", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get();
        ListAdapter rows = ((BqGroupListView) detail.findViewById(R.id.result_list)).getListView().getAdapter();
        assertEquals(2, rows.getCount()); // its header, the reminder
        TextView content = (TextView) rows.getView(1, null, null).findViewById(R.id.content);
        assertEquals("开会\n三楼会议室", content.getText().toString());

        // any other broadcast, e.g. boot, sets the alarm again
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(AlarmManager.class)).cancel(a.operation);
        }
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
