/*
 * Exercises the reminder screens against the shared BqRemindManager, which clear() empties before
 * every test. Each test inserts reminders and notes at times built by at(), relative to now or to
 * a fixed day, and builds the screen with Robolectric; dayIntent passes the day as year, month and
 * day-of-month extras. Results are read back through rows() and shown(), which walk adapters and
 * view trees with findAll. Covered are a day's grouped list with long-press delete, the empty-day
 * tip, choosing another date through SelectDateActivity, the tabs of AllRemindsActivity and the
 * midnight-to-midnight window of DayRemindsActivity; clickAdd opens the new-note dialog from the
 * action bar for the last three.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqGroupListView;
import com.dalritec.remind.DeleteNoteDialog;
import com.dalritec.remind.NewNoteDialog;
import com.dalritec.remind.SelectDateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-5: a day's list and delete, picking a date, the reminder tabs; the day window and groups. */
@RunWith(RobolectricTestRunner.class)
public class RemindsTest {
    private final BqRemindManager rm = BqRemindManager.getInstance();

    @Before
    public void clearReminds() {
        clear();
    }

    @Test
    public void itemDetailListsTheDayAndLongPressDeletes() {
        // The first argument true stores a reminder and false stores a note, as the later checks
        // on getReminds and getNotes show. Both entries sit on tomorrow, so neither has passed.
        rm.insertNewRemind(true, at(1, 9).getTimeInMillis(), "体检", "空腹");
        rm.insertNewRemind(false, at(1, 12).getTimeInMillis(), "带伞", "");
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, dayIntent(at(1, 0))).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((BqGroupListView) detail.findViewById(R.id.result_list)).getListView();
        // Each group row yields its header and then its item's time. Two groups therefore give
        // four strings, with reminders first and notes second.
        assertEquals(Arrays.asList("待提醒", "09:00", "记事", "12:00"), rows(list, R.id.title));

        // Adapter position 1 is the reminder's row. Subtracting the first visible position turns
        // it into the index among the list's on-screen children.
        assertTrue(list.getChildAt(1 - list.getFirstVisiblePosition()).performLongClick());
        ((DeleteNoteDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rm.getReminds().isEmpty());
        assertEquals("带伞", rm.getNotes().get(0).title);
        assertEquals(Arrays.asList("记事", "12:00"), rows(list, R.id.title));
    }

    @Test
    public void emptyTipTellsPastTodayAndFuture() {
        String[] tips = {"这一天没有留下记事", "今天还没有提醒或记事，长按日期或点击＋新建", "这一天还没有安排，点击＋新建"};
        for (int i = 0; i < 3; i++) {
            // i runs 0, 1, 2 for yesterday, today and tomorrow, matching the order of tips.
            Activity detail = Robolectric.buildActivity(ItemDetailActivity.class, dayIntent(at(i - 1, 0))).setup().get();
            assertEquals(View.VISIBLE, detail.findViewById(R.id.list_null_root).getVisibility());
            assertEquals(tips[i], ((TextView) detail.findViewById(R.id.list_null_text)).getText().toString());
        }
    }

    @Test
    public void dialogSearchPicksTheDayInSelectDateActivity() {
        AllRemindsActivity all = Robolectric.buildActivity(AllRemindsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllRemindsActivity.class)).setup().get();
        NewNoteDialog dialog = (NewNoteDialog) clickAdd(all);
        dialog.findViewById(R.id.search).performClick();
        Intent started = shadowOf(all).getNextStartedActivity();
        assertEquals(SelectDateActivity.class.getName(), started.getComponent().getClassName());
        SelectDateActivity pick = Robolectric.buildActivity(SelectDateActivity.class, started).setup().get();

        // its search jumps the month list
        pick.findViewById(R.id.search).performClick();
        SelectDateDialog jump = (SelectDateDialog) ShadowDialog.getLatestDialog();
        // The dialog takes a 1-based month here, so 6 is June. The month views found below report
        // months 0-based, as Calendar.JUNE.
        jump.setSelectDate(2030, 6);
        // the picker's columns take their size from the previous layout: give it the later passes
        // a device window gets (Robolectric lays a new window out once)
        for (int i = 0; i < 3; i++) {
            jump.findViewById(R.id.date_picker).requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        jump.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        MonthView june = null;
        for (MonthView m : findAll(pick.getWindow().getDecorView(), MonthView.class, new ArrayList<MonthView>())) {
            if (m.getYear() == 2030 && m.getMonth() == Calendar.JUNE) june = m;
        }
        // Draws the grid once into an off-screen bitmap of its own size, as a screen would before
        // the user can touch it.
        june.draw(new Canvas(Bitmap.createBitmap(june.getWidth(), june.getHeight(), Bitmap.Config.ARGB_8888)));

        // June 2030 starts on a Saturday: the second week's fourth cell is the 5th (weeks from
        // Sunday) or the 6th (from Monday)
        int h = june.getResources().getDimensionPixelSize(R.dimen.main_month_item_height);
        // The touch point is the horizontal middle of the second row (row height h), which is the
        // fourth of seven columns. June 1, 2030 is a Saturday: it is 151 days after Tuesday,
        // January 1, and 151 mod 7 is 4. With weeks starting on Sunday, the second row runs from
        // the 2nd to the 8th and its fourth cell is the 5th. With weeks starting on Monday, the
        // row runs from the 3rd to the 9th and gives the 6th.
        long t = SystemClock.uptimeMillis();
        june.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, june.getWidth() / 2, h * 3 / 2, 0));
        june.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, june.getWidth() / 2, h * 3 / 2, 0));
        assertTrue(pick.isFinishing());
        String picked = ((TextView) dialog.findViewById(R.id.sub_title)).getText().toString();
        // Either week start is accepted, and d records which day was picked so the saved reminder
        // can be checked against the same day.
        int d = picked.startsWith(Utils.getDayString(2030, Calendar.JUNE, 5)) ? 5 : 6;
        assertTrue(picked, picked.startsWith(Utils.getDayString(2030, Calendar.JUNE, d)));

        ((EditText) dialog.findViewById(R.id.input)).setText("换了日子");
        // Completing the dialog saves the entry on the picked day, so the first June 2030 reminder
        // then carries that day.
        dialog.findViewById(R.id.complete).performClick();
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(rm.getReminds(2030, Calendar.JUNE).get(0).time);
        assertEquals(d, saved.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void allRemindsTabsGroupFutureExpiredNotesAndFollowTapsAndSwipes() {
        long now = System.currentTimeMillis(), hour = 3600000L;
        // This sets up one upcoming reminder, one passed reminder and one note, each meant for a
        // different tab; the first page lists only the upcoming one.
        rm.insertNewRemind(true, now + 2 * hour, "将来", "");
        rm.insertNewRemind(true, now - 2 * hour, "过期", "");
        rm.insertNewRemind(false, now + 24 * hour, "记事", "");
        AllRemindsActivity all = Robolectric.buildActivity(AllRemindsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllRemindsActivity.class)).setup().get();
        ViewPager pager = (ViewPager) all.findViewById(R.id.view_pager);
        Button expired = (Button) all.findViewById(R.id.action_reds), notes = (Button) all.findViewById(R.id.action_ns);

        assertEquals(Arrays.asList("将来"), shown(pager));
        notes.performClick();
        assertEquals(Arrays.asList("记事"), shown(pager));
        // The active tab's label turns opaque white and the others drop to 0x99 alpha, so the
        // colour follows both taps and pager moves.
        assertEquals(0xFFFFFFFF, notes.getCurrentTextColor());
        pager.setCurrentItem(1); // as a swipe settles
        assertEquals(Arrays.asList("过期"), shown(pager));
        assertEquals(0xFFFFFFFF, expired.getCurrentTextColor());
        assertEquals(0x99FFFFFF, notes.getCurrentTextColor());

        rm.insertNewRemind(true, now - hour, "又过期", "");
        // The page reloads on the append broadcast alone. The new passed reminder appears after
        // the older one, in time order.
        all.sendBroadcast(new Intent(BqRemindManager.APPEND_NOTE_BROADCAST));
        assertEquals(Arrays.asList("过期", "又过期"), shown(pager));
    }

    @Test
    public void dayRemindsKeepsItsDayFromMidnightToMidnight() {
        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.MARCH, 10, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // Entries at 1 ms before midnight and at the next midnight bound the day. Only entries
        // from start inclusive up to start + 24 hours exclusive may appear.
        rm.insertNewRemind(true, start - 1, "前一天", "");
        rm.insertNewRemind(true, start, "零点", "");
        rm.insertNewRemind(false, start + 12 * 3600000L, "中午", "");
        rm.insertNewRemind(true, start + 24 * 3600000L, "第二天", "");
        DayRemindsActivity page = Robolectric.buildActivity(DayRemindsActivity.class, dayIntent(day)).setup().get();
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);

        // Page 0 is empty, the midnight reminder shows on page 1 and the noon note on page 2.
        // Neither boundary entry shows on any page.
        assertEquals(Arrays.asList(), shown(pager));
        pager.setCurrentItem(1);
        assertEquals(Arrays.asList("零点"), shown(pager));
        pager.setCurrentItem(2);
        assertEquals(Arrays.asList("中午"), shown(pager));

        View dialog = clickAdd(page).getWindow().getDecorView();
        // On a day page the date is fixed: the search button that would change it is gone, and the
        // subtitle starts with that day.
        assertEquals(View.GONE, dialog.findViewById(R.id.search).getVisibility());
        String sub = ((TextView) dialog.findViewById(R.id.sub_title)).getText().toString();
        assertTrue(sub, sub.startsWith(Utils.getDayString(2020, Calendar.MARCH, 10)));
    }

    /** Deletes every stored remind (the manager is one per JVM). */
    public static void clear() {
        // Reminders and notes come back from separate lists, so both must be walked to empty the
        // store.
        BqRemindManager rm = BqRemindManager.getInstance();
        for (BqRemindManager.Remind r : rm.getReminds()) rm.deleteRemind(r);
        for (BqRemindManager.Remind r : rm.getNotes()) rm.deleteRemind(r);
    }

    /** Today plus days, at hour:00. */
    public static Calendar at(int days, int hour) {
        // Calendar.add rolls over month and year ends. For example, at(1, 9) on December 31 gives
        // 09:00:00.000 on January 1 of the next year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The month extra is Calendar's 0-based month.
     */
    public static Intent dayIntent(Calendar day) {
        return new Intent().putExtra("year", day.get(Calendar.YEAR))
                .putExtra("month", day.get(Calendar.MONTH)).putExtra("day", day.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps the action bar's "+" and gives the dialog it opens. */
    public static android.app.Dialog clickAdd(Activity activity) {
        // Takes the first visible action-bar item view and clicks its first button. The idle lets
        // the click's dialog be created before it is returned.
        View item = findAll(activity.getWindow().getDecorView(), BqActionBarItem.ItemView.class, new ArrayList<View>()).get(0);
        findAll(item, Button.class, new ArrayList<View>()).get(0).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the view with that id in each row, outside gone parts (a group row holds a header and an item). */
    public static List<String> rows(ListView list, int id) {
        // Each row is built afresh with getView and no recycled view, so rows that are not on
        // screen are counted too. Ids inside GONE parts are skipped by findAll.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (View v : findAll(list.getAdapter().getView(i, null, list), TextView.class, new ArrayList<View>())) {
                if (v.getId() == id) texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** Titles on the pager's current page (a row's content starts with the title). */
    private static List<String> shown(ViewPager pager) {
        // Idles first so pending adapter updates land. The current page is the child whose left
        // edge sits at currentItem times the pager width; for example, item 2 on a 480-pixel pager
        // starts at 960.
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                for (String content : rows((ListView) pager.getChildAt(i), R.id.content)) titles.add(content.split("\n")[0]);
            }
        }
        return titles;
    }

    /** Views of class cls under view, skipping gone ones. */
    private static <T> List<T> findAll(View view, Class<?> cls, List<T> found) {
        // A GONE view cuts off its whole subtree. The cast to T is unchecked, so callers pass a
        // list type that matches cls.
        if (view.getVisibility() == View.GONE) return found;
        if (cls.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), cls, found);
        }
        return found;
    }
}
