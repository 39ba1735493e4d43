/*
 * Robolectric tests of the reminder flow. Text typed into the dialog that ItemDetailActivity's add
 * button opens is saved through BqRemindManager, and a reminder then becomes an AlarmManager
 * alarm. When the alarm fires, a notification is posted whose tap reopens the day. Before each
 * test clearReminds runs the imported clear helper, and the tests then assert counts that assume
 * an empty store. open and type are the local helpers: one builds the day's activity and taps add,
 * the other fills the input, taps complete and idles the looper so the save lands.
 */
package com.dalritec.remind;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalritec.R;
import com.dalritec.bqcalendar.ItemDetailActivity;
import com.dalritec.bquick.BqApplication;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqGroupListView;
import com.dalritec.bquick.view.BqTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static com.dalritec.bqcalendar.RemindsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** NewNoteDialog as ItemDetailActivity's "+" opens it, and what it saves; the alarm to the notification. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    /**
     * The saves made by the dialog and the receiver are read back through this manager.
     */
    private final BqRemindManager rm = BqRemindManager.getInstance();

    @Before
    public void clearReminds() {
        clear();
    }

    @Test
    public void reminderTypedOnAFutureDayLandsInItsMonthFile() {
        // The default time is checked against now plus 5 minutes, and also plus 6, in case the
        // clock passes a minute boundary while the activity is built.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        String before = hhmm.format(soon.getTime());
        Calendar day = at(1, 0);
        NewNoteDialog dialog = open(day);
        soon.add(Calendar.MINUTE, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.search).getVisibility());
        assertTrue(((CheckBox) dialog.findViewById(R.id.remind_switch)).isChecked());
        String time = ((BqTimePicker) dialog.findViewById(R.id.remind_time_picker)).getTime();
        // The message argument reports the picker's time if it matches neither expected minute.
        assertTrue(time, Arrays.asList(before, hhmm.format(soon.getTime())).contains(time));

        // Of the three lines, the first becomes the title and the rest, newline kept, becomes the
        // content.
        type(dialog, "Buy\nmilk\neggs");
        assertFalse(dialog.isShowing());
        // substring(0, 2) and substring(3) split "HH:mm". Applying them to the day gives the exact
        // time the saved reminder must carry.
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        day.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        // getReminds(year, month) reads one month, so finding the reminder here shows it was filed
        // under the day's month.
        List<BqRemindManager.Remind> month = rm.getReminds(day.get(Calendar.YEAR), day.get(Calendar.MONTH));
        assertEquals(1, month.size());
        BqRemindManager.Remind r = month.get(0);
        assertTrue(r.remindable);
        assertEquals(day.getTimeInMillis(), r.time);
        assertEquals("Buy|milk\neggs", r.title + "|" + r.content);
    }

    @Test
    public void emptyTextWarnsAndOnAPastDayFirstLineOrEightCharactersTitleANote() {
        Calendar past = Calendar.getInstance();
        past.set(2020, Calendar.MARCH, 10);
        NewNoteDialog dialog = open(past);
        // On a past day the reminder switch is hidden, so saves become plain notes.
        assertEquals(View.GONE, dialog.findViewById(R.id.remind_switch).getVisibility());
        type(dialog, "");
        // Empty input shows this toast and leaves the dialog open with nothing saved.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(rm.getNotes().isEmpty());

        // Three notes are saved. The multi-line text takes its first line as title. The
        // seven-character line is kept whole as the title, with empty content. The 12-character
        // line is split after 8 characters into title and content.
        for (String text : new String[]{"Buy\nmilk\neggs", "短句不过八个字", "0123456789AB"}) type(open(past), text);
        assertTrue(rm.getReminds().isEmpty());
        HashSet<String> saved = new HashSet<>();
        for (BqRemindManager.Remind r : rm.getNotes()) saved.add(r.title + "|" + r.content);
        // Compared as a set, since the order of getNotes is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Buy|milk\neggs", "短句不过八个字|", "01234567|89AB")), saved);
    }

    @Test
    public void alarmPostsNotificationThatOpensTheDayAndBootSetsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        long at = at(1, 10).getTimeInMillis();
        // Inserting a remindable entry schedules its alarm, which the shadow reads back next.
        rm.insertNewRemind(true, at, "开会", "三楼会议室");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // From Android 8 a manifest receiver gets only broadcasts addressed to its app.
        assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        // fireAlarm sends the alarm's PendingIntent, and idling lets the receiver post the
        // notification.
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
        // Opening the activity with the notification's intent shows the reminder's title and
        // content as one row.
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get();
        ListView list = ((BqGroupListView) detail.findViewById(R.id.result_list)).getListView();
        assertEquals(Arrays.asList("开会\n三楼会议室"), rows(list, R.id.content));

        // any other broadcast, as boot, sets the alarm again
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Every alarm is cancelled, so the next assertion passes only if the broadcast
            // schedules it anew.
            app.getSystemService(AlarmManager.class).cancel(a.operation);
        }
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void eachNotificationOpensItsOwnDay() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar first = at(1, 10), second = at(2, 10);
        rm.insertNewRemind(true, first.getTimeInMillis(), "开会", "");
        rm.insertNewRemind(true, second.getTimeInMillis(), "复诊", "");
        for (Calendar c : Arrays.asList(first, second)) {
            // The broadcast is sent directly with the reminder time in the extra, rather than by
            // firing an alarm.
            app.sendBroadcast(new Intent(BqApplication.getMe().getRemindReceiverAction()).setPackage(app.getPackageName())
                    .putExtra("BQuick.RemindBroadcast.Time", c.getTimeInMillis()));
            ShadowLooper.idleMainLooper();
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            // The notifications may come in either order, so each is matched to its day by its
            // title.
            Calendar day = "开会".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()) ? first : second;
            assertEquals(day.get(Calendar.DAY_OF_MONTH), shadowOf(n.contentIntent).getSavedIntent().getIntExtra("day", 0));
        }
    }

    /** Starts ItemDetailActivity for the day and taps its "+". */
    private static NewNoteDialog open(Calendar day) {
        return (NewNoteDialog) clickAdd(Robolectric.buildActivity(ItemDetailActivity.class, dayIntent(day)).setup().get());
    }

    private static void type(NewNoteDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.findViewById(R.id.complete).performClick();
        ShadowLooper.idleMainLooper();
    }
}
