/*
 * Drives the mini home-screen widget the way a launcher would. Each test sends an APPWIDGET_UPDATE
 * broadcast to SrlMiniAppwidgetReceiver for one bound widget id, idles the main looper so the
 * receiver runs, and reads back the view Robolectric built from the widget's RemoteViews. setUp
 * moves the default time zone so that local time is about noon and empties the current month in
 * the process-wide BqRemindManager; tearDown restores the zone. The tests check the title and date
 * lines against stored reminders, follow the open and add buttons into the activities they start,
 * and check that the reminder broadcasts reach the receiver and make it refresh.
 */
package com.dalritec.bqcalendar;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.dalritec.bqcalendar.utils.LunarCalendar;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.remind.AppWidgetNewNoteActivity;
import com.dalritec.remind.NewNoteDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mini widget as the launcher shows it: an APPWIDGET_UPDATE broadcast to the receiver, the
 * RemoteViews applied to a real view, its buttons clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppwidgetTest {
    private TimeZone zone;
    private Application app;
    private int widgetId = 7;

    @Before
    public void setUp() {
        // A zone where it is about noon now, so "later today" always exists
        zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour, so local time lands on hour 12. At 03 UTC the
        // format gives "GMT+09:00", and at 20 UTC it gives "GMT-08:00". The range runs from +12
        // (at 00 UTC) to -11 (at 23 UTC). With local noon, one hour before and two hours after
        // still fall on today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        app = RuntimeEnvironment.getApplication();
        // the remind manager outlives a test: clear this month through it
        Calendar now = Calendar.getInstance();
        // The manager is a single instance for the JVM, so reminders left by an earlier test would
        // change the widget's title. Only the current month is deleted, which covers every time
        // these tests insert.
        BqRemindManager rm = BqRemindManager.getInstance();
        for (BqRemindManager.Remind r : rm.getReminds(now.get(Calendar.YEAR), now.get(Calendar.MONTH))) {
            rm.deleteRemind(r);
        }
        // Binding id 7 to the receiver lets the shadow AppWidgetManager keep the RemoteViews the
        // receiver posts for that id, which getViewFor reads in update().
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId,
                new ComponentName(app, SrlMiniAppwidgetReceiver.class));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Each call rebuilds the widget from the current store, so tests call it again after inserting
     * reminders. The idle is needed because sendBroadcast only queues delivery on the main looper.
     */
    private View update() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(app, SrlMiniAppwidgetReceiver.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Builds the lunar suffix the widget appends to a date, in brackets, from the same
     * LunarCalendar the app uses.
     */
    private static String lunar(Date date) {
        LunarCalendar lc = new LunarCalendar(date);
        return "(" + lc.getLunarMonthString() + "月" + lc.getLunarDayString() + ")";
    }

    @Test
    public void showsTodaysNextReminderOrQuiet() {
        Date now = new Date();
        View widget = update();
        assertEquals("今天很清静", text(widget, R.id.title));
        assertEquals(View.GONE, widget.findViewById(R.id.sub_title).getVisibility());
        // Runs of spaces are collapsed to one, so the check does not depend on how many spaces the
        // widget puts between the date and the lunar part.
        assertEquals(new SimpleDateFormat("yyyy.M.d").format(now) + " " + lunar(now),
                text(widget, R.id.time).replaceAll(" +", " "));

        long hour = 3600 * 1000L;
        BqRemindManager rm = BqRemindManager.getInstance();
        // These are inserted out of time order, and one is already past. The widget must pick the
        // earliest reminder still ahead of now (the one at +1 hour), not the first inserted and
        // not the passed one.
        rm.insertNewRemind(true, now.getTime() + 2 * hour, "晚饭", "和家人");
        rm.insertNewRemind(true, now.getTime() - hour, "午饭", "已过");
        rm.insertNewRemind(true, now.getTime() + hour, "买菜", "菜场");
        widget = update();
        assertEquals("买菜", text(widget, R.id.title));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.sub_title).getVisibility());
        assertEquals("菜场", text(widget, R.id.sub_title));
        Date at = new Date(now.getTime() + hour);
        // With the noon zone, now + 1 hour is about 13:xx. The line therefore reads today, the
        // lunar day and that HH:mm.
        assertEquals("今天" + lunar(now) + " " + new SimpleDateFormat("HH:mm").format(at), text(widget, R.id.time));
        assertEquals(View.GONE, widget.findViewById(R.id.padding_left).getVisibility());
    }

    @Test
    public void openStartsMainAndAddShowsNewNoteForToday() {
        View widget = update();
        widget.findViewById(R.id.open).performClick();
        // Robolectric records started activities in order, and each getNextStartedActivity takes
        // and removes the oldest. The second call below therefore sees only the add button's
        // intent.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        widget.findViewById(R.id.add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetNewNoteActivity.class.getName(), add.getComponent().getClassName());

        // Building the activity from the very intent the add button fired checks that the widget's
        // extras are enough to open the new-note dialog on today.
        AppWidgetNewNoteActivity activity = Robolectric.buildActivity(AppWidgetNewNoteActivity.class, add).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NewNoteDialog && dialog.isShowing());
        Calendar today = Calendar.getInstance();
        String day = com.dalritec.bqcalendar.utils.Utils.getDayString(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.sub_title).startsWith(day));
        // the date can be changed
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search).getVisibility());

        // Dismissing the dialog must also finish its host activity; the idle lets the dismiss
        // handling run before the check.
        dialog.dismiss();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noteBroadcastsRefreshTheWidget() {
        // Its "open" PendingIntent is made on each refresh
        Intent open = new Intent(app, MainActivity.class);
        // For each action, a declared receiver must match it, and delivering it must create the
        // open PendingIntent.
        for (String action : new String[]{BqRemindManager.APPEND_NOTE_BROADCAST, BqRemindManager.DELETED_NOTE_BROADCAST}) {
            boolean declared = false;
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
                declared |= SrlMiniAppwidgetReceiver.class.getName().equals(info.activityInfo.name);
            }
            assertTrue(action, declared);
            // FLAG_NO_CREATE only looks up an existing PendingIntent with request code 868 and
            // this intent, and returns null if none exists. Null here means no refresh has
            // happened yet in this iteration.
            assertNull(PendingIntent.getActivity(app, 868, open, PendingIntent.FLAG_NO_CREATE));
            app.sendBroadcast(new Intent(action));
            shadowOf(app.getMainLooper()).idle();
            PendingIntent made = PendingIntent.getActivity(app, 868, open, PendingIntent.FLAG_NO_CREATE);
            assertNotNull(action, made);
            // Cancelling it makes the null check at the top of the next iteration hold again, so
            // the second action is shown to recreate it on its own.
            made.cancel();
        }
    }
}
