/*
 * Exercises the main calendar screen from MainActivity by feeding real touch events and drawing
 * frames by hand. swipe and pressDay dispatch MotionEvents at the decor view, while frames and
 * idle advance the main looper in 16 ms steps and redraw so scroll animations progress. draw
 * captures a single view onto a legacy shadow canvas, whose text and circle history the helpers
 * then read back. reset clears process-wide MonthDataHelper state before each test. The tests
 * cover the card and flow month styles, day-cell labels and markers, tap versus long press, the
 * date-search dialog, recreation, and month numbering.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.fragment.SelectDateFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.CardMonthListScrollView;
import com.dalritec.bqcalendar.views.MonthPageView;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;
import com.dalritec.bquick.BqActionBar;
import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqDatePicker;
import com.dalritec.bquick.view.BqListView;
import com.dalritec.remind.NewNoteDialog;
import com.dalritec.remind.SelectDateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-5 of the main calendar from MainActivity. Frames are drawn by hand on a LEGACY canvas:
 * that runs the views' computeScroll and lets the drawn text and circles be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainCalendarTest {
    /**
     * Captured when the test instance is built; every expectation about today's month, day and
     * title is derived from it.
     */
    private final Calendar now = Calendar.getInstance();

    @Before
    public void reset() throws Exception {
        // process-wide: the selected day, the operator pages, and day-tap listeners left by the
        // fragments of earlier tests' activities (never stopped)
        MonthDataHelper.setSelectedDate(0, 0, 0);
        MonthDataHelper.clearMonthPageState();
        // The listener list is a private static field, reached by reflection and emptied so that a
        // fragment left over from an earlier test cannot take the day taps.
        Field listeners = MonthDataHelper.class.getDeclaredField("itemClickListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    @Test
    public void cardSwipesMonthsAndShowsOperatorReminds() throws Exception {
        // Seven reminders on days 3 to 9 of next month at 10:00. The operator page is expected to
        // name 6 in its tip and to show the sixth row, remind_6.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        for (int i = 0; i < 7; i++) {
            next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 3 + i, 10, 0);
            BqRemindManager.getInstance().insertNewRemind(true, next.getTimeInMillis(), "计划" + i, "");
        }
        Activity main = Start.launch();
        View root = main.getWindow().getDecorView();
        frames(root, 3);
        assertShown(main, now, true);
        CardMonthListScrollView list = Start.find(root, CardMonthListScrollView.class);
        // Swipe coordinates are fractions of the list height, measured from the list's own
        // position in the window.
        int h = list.getHeight();

        swipe(root, list, 150, h * 0.2f, 150, h * 0.7f);   // down: the next month
        assertShown(main, next, false);
        swipe(root, list, 280, h * 0.12f, 20, h * 0.12f);  // left: its operator page
        MonthPageView page = shownPage(root, next);
        // A scrollX equal to the page width means the horizontal scroller has moved one full page
        // right, onto the operator page.
        assertEquals(page.getWidth(), Start.find(page, HorizontalScrollView.class).getScrollX());
        assertEquals("最近 6 条行程计划", ((TextView) page.findViewById(R.id.remind_tip)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.remind_6).getVisibility());

        swipe(root, list, 150, h - 10, 150, h * 0.3f);     // up from the bottom: back
        // After returning to today, going down again must bring back the next month's page still
        // scrolled to its operator side.
        assertShown(main, now, true);
        swipe(root, list, 150, h * 0.2f, 150, h * 0.7f);   // the next month keeps its operator page
        page = shownPage(root, next);
        assertEquals(page.getWidth(), Start.find(page, HorizontalScrollView.class).getScrollX());
    }

    @Test
    public void flowOpensAtTodayAndTitleFollowsTopMonth() throws Exception {
        Utils.setCalendarMonthStyle(CalendarFragment.Style.FLOW);
        Activity main = Start.launch();
        View root = main.getWindow().getDecorView();
        BqListView list = Start.find(root, BqListView.class);
        frames(root, 3);
        // FLOW style lists months in a BqListView; it must open with today's month as the first
        // visible row, at getNowIndex.
        assertEquals(MonthDataHelper.getNowIndex(), list.getFirstVisiblePosition());
        assertShown(main, now, true);

        // An upward drag over nearly the list's full height puts a later month on top. The title
        // must follow the top month and show the way-back text.
        swipe(root, list, 150, list.getHeight() - 10, 150, 10);
        assertTrue(list.getFirstVisiblePosition() > MonthDataHelper.getNowIndex());
        assertEquals(list.getFirstVisiblePosition(), MonthDataHelper.getPosition(Start.shownMonth(main)));
        assertEquals("点击回今天", Start.title(main).trim());
    }

    @Test
    public void daysShowTodayNoteDotWeekStartAndLunarLabels() throws Exception {
        // A note (first argument false) at the current time, which gives today's cell the filled
        // dots counted at the end.
        BqRemindManager.getInstance().insertNewRemind(false, now.getTimeInMillis(), "记事", "");
        Utils.setWeekShowStyle(MonthWeekTitleView.STYLE_FIRST_MONDAY);
        Utils.setCalendarMonthStyle(CalendarFragment.Style.FLOW);
        Activity main = Start.launch();
        View root = main.getWindow().getDecorView();
        frames(root, 3);
        View row = Start.find(root, BqListView.class).getChildAt(0);
        // With the Monday-first style, the week title's drawn characters, joined from the canvas
        // text history, must come in this order.
        assertEquals("一二三四五六日", texts(draw(Start.find(row, MonthWeekTitleView.class))));

        MonthView days = Start.find(row, MonthView.class);
        ShadowLegacyCanvas canvas = draw(days);
        // Cell index for a Monday-first grid. DAY_OF_WEEK is 1 for Sunday, so (dow + 5) % 7 maps
        // Monday to 0 and Sunday to 6. Example: if the 1st is a Wednesday (4), the offset is 2,
        // and day 15 lands in cell 16, row 2, column 2.
        int cell = (firstWeekday() + 5) % 7 + now.get(Calendar.DAY_OF_MONTH) - 1;
        int day = textIndex(canvas, String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
        float x = canvas.getDrawnTextEvent(day).x;
        // The drawn x of today's number divided by the column width must give that column; the int
        // cast floors the offset inside the cell.
        assertEquals(cell % 7, (int) (x / (days.getWidth() / 7)));
        // the label under today is the month file's, read for a Monday-first week
        String label = MonthDataHelper.updateItemLunarFromFile(
                new MonthDataHelper.MonthItem(now.get(Calendar.YEAR), now.get(Calendar.MONTH)), null)[cell / 7][cell % 7];
        // The label is read from the month file's grid at [row][column]. It must be two characters
        // long, drawn right after the day number and at the same x.
        assertEquals(2, label.length());
        assertEquals(label, canvas.getDrawnTextEvent(day + 1).text);
        assertEquals(x, canvas.getDrawnTextEvent(day + 1).x, 0);

        // Only circles at the exact x of today's number are kept. The single stroked one is
        // today's ring, and its centre y is the reference height for the dots.
        List<Float> ring = circles(canvas, x, Paint.Style.STROKE);  // today
        assertEquals(1, ring.size());
        // Half the row height bounds how far below the ring's centre a dot may sit and still
        // count.
        int half = days.getResources().getDimensionPixelSize(R.dimen.main_month_item_height) / 2;
        int dots = 0;                                                // the note, low in the cell
        // Counts filled circles below the ring's centre but within half a row; two are expected in
        // today's column.
        for (float y : circles(canvas, x, Paint.Style.FILL)) if (y > ring.get(0) && y < ring.get(0) + half) dots++;
        assertEquals(2, dots);
    }

    @Test
    public void tapSelectsThenOpensDetailAndLongPressOpensNewNote() throws Exception {
        Activity main = Start.launch();
        View root = main.getWindow().getDecorView();
        frames(root, 3);
        shadowOf(main).clearNextStartedActivities(); // the guide on a first start
        MonthView days = Start.find(shownPage(root, now), MonthView.class);

        // A 50 ms press is a tap. This first tap only selects day 10, drawn as one filled circle
        // at its number, and starts no activity.
        pressDay(root, days, 10, 50);
        assertEquals(10, MonthDataHelper.getSelectedDay());
        ShadowLegacyCanvas canvas = draw(days);
        assertEquals(1, circles(canvas, canvas.getDrawnTextEvent(textIndex(canvas, "10")).x, Paint.Style.FILL).size());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Waiting 500 ms separates the two taps. A second tap on the already selected day must
        // open the detail screen.
        idle(500);
        pressDay(root, days, 10, 50);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Year, month and day are packed as year*10000 + month*100 + day so one assertion compares
        // all three, with the zero-based Calendar month. Example: 10 May 2015 packs to 20150410.
        assertEquals(now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + 10,
                detail.getIntExtra("year", 0) * 10000 + detail.getIntExtra("month", 0) * 100 + detail.getIntExtra("day", 0));

        // Held for 1000 ms, the press on day 12 is a long press. It must select that day and show
        // a NewNoteDialog.
        pressDay(root, days, 12, 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NewNoteDialog && dialog.isShowing());
        assertEquals(12, MonthDataHelper.getSelectedDay());
    }

    @Test
    public void searchJumpsToPickedMonthAndTitleBringsBackToday() throws Exception {
        Activity main = Start.launch();
        View root = main.getWindow().getDecorView();
        // the search item sits left of the settings item
        ((ViewGroup) Start.find(root, BqActionBarItem.ItemView.class)).getChildAt(0).performClick();
        // Lets the dialog appear. It must open on today's year and month in yyyy.MM form.
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SelectDateDialog && dialog.isShowing());
        BqDatePicker picker = Start.find(dialog.getWindow().getDecorView(), BqDatePicker.class);
        assertEquals(new SimpleDateFormat("yyyy.MM").format(now.getTime()), picker.getDate());

        // The picker's first child is the year column, and dragging it from top to bottom must
        // change the year. The picked month is parsed from yyyy.MM and made zero-based for
        // Calendar.
        View years = picker.getChildAt(0);
        swipe(dialog.getWindow().getDecorView(), years, 20, 5, 20, years.getHeight() - 5);
        String[] picked = picker.getDate().split("\\.");
        assertNotEquals(String.valueOf(now.get(Calendar.YEAR)), picked[0]);
        dialog.findViewById(R.id.ok).performClick();
        Calendar target = Calendar.getInstance();
        target.set(Integer.parseInt(picked[0]), Integer.parseInt(picked[1]) - 1, 1);
        assertShown(main, target, false);

        // The action bar's first child is the title. Clicking it must return to today's month and
        // a title built from the week name and the M月d日 date.
        Start.find(root, BqActionBar.class).getChildAt(0).performClick();
        assertShown(main, now, true);
        assertEquals("今天" + Utils.getWeekString(now.get(Calendar.DAY_OF_WEEK) - 1) + "\t\t"
                + new SimpleDateFormat("M月d日").format(now.getTime()), Start.title(main).trim());
    }

    @Test
    public void recreatedScreensKeepTheirOneFragmentAndListener() throws Exception {
        // the main screen keeps one calendar after a rotation, and it still reports to the screen
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().visible();
        // recreate() destroys and rebuilds the activity; exactly one fragment must remain, and it
        // must still drive the new activity's title.
        main.recreate();
        idle(100);
        List<Fragment> shown = main.get().getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        ((CalendarFragment) shown.get(0)).onSelectDateCompleted(now.get(Calendar.YEAR) + 1, 1);
        // After a month a year ahead is picked, the rebuilt activity shows the way-back title,
        // which proves the fragment reports to the new instance.
        assertEquals("点击回今天", Start.title(main.get()).trim());

        // so does the select-date screen's month list, which still answers its caller
        final List<Integer> picked = new ArrayList<>();
        // The listener is handed to the select-date screen. After that screen is recreated, a tap
        // reported through MonthDataHelper's listener must still reach it, so day 7 is recorded.
        SelectDateActivity.start(main.get(), 2030, 5, 5, new MonthView.OnItemClickListener() {
            public void onItemClicked(int year, int month, int day) { picked.add(day); }
            public void onItemLongClicked(int year, int month, int day) {}
        });
        ActivityController<SelectDateActivity> pick = Robolectric.buildActivity(SelectDateActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        pick.recreate();
        assertEquals(1, pick.get().getSupportFragmentManager().getFragments().size());
        MonthDataHelper.getItemClickListener().onItemClicked(2030, 5, 7);
        assertEquals("[7]", picked.toString());
    }

    @Test
    public void pickedMonthReachesListenerZeroBasedAsScrolledOnes() throws Exception {
        Activity main = Start.launch();
        CalendarFragment fragment = (CalendarFragment) ((MainActivity) main)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        final List<Integer> dates = new ArrayList<>();
        fragment.setOnActionListener((year, month, showCurrent) -> dates.add(year * 100 + month));
        // The dialog passes a one-based month, 6 for June. The shown month and the listener both
        // get Calendar.JUNE, which is 5, as scrolled months are reported. Example: the listener
        // records 2030*100 + 5 = 203005.
        fragment.onSelectDateCompleted(2030, 6); // the dialog's June
        assertEquals(Calendar.JUNE, Start.shownMonth(main).getMonth());
        assertEquals(2030 * 100 + Calendar.JUNE, (int) dates.get(dates.size() - 1));
    }

    // the shown month, and the title: today's on today's month, else the way back
    private static void assertShown(Activity main, Calendar month, boolean today) {
        MonthDataHelper.MonthItem item = Start.shownMonth(main);
        // Year*100 + month compares both fields in one assertion. The today flag chooses the
        // expected title: one starting with today's week prefix, or else exactly the way-back
        // text.
        assertEquals(month.get(Calendar.YEAR) * 100 + month.get(Calendar.MONTH), item.getYear() * 100 + item.getMonth());
        String title = Start.title(main).trim();
        assertTrue(title, today ? title.startsWith("今天周") : title.equals("点击回今天"));
    }

    private static MonthPageView shownPage(View root, Calendar month) {
        // Pages are matched by their two-digit month title among the shown ones, so the year is
        // not part of the match.
        String mm = new SimpleDateFormat("MM").format(month.getTime());
        for (MonthPageView page : findAll(root, MonthPageView.class)) {
            if (page.isShown() && ((TextView) page.findViewById(R.id.title)).getText().toString().equals(mm)) return page;
        }
        throw new AssertionError("no page shows " + mm);
    }

    private int firstWeekday() {
        // The clone leaves the shared now untouched. The result is the weekday of the 1st, from 1
        // for Sunday to 7 for Saturday.
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first.get(Calendar.DAY_OF_WEEK);
    }

    // presses a day of today's month in a Sunday-first grid
    private void pressDay(View root, MonthView days, int day, long hold) {
        // Sunday-first cell index: the offset of the 1st plus day - 1. Example: with the 1st on a
        // Wednesday (4), day 10 is cell 12, which is row 1, column 5.
        int cell = firstWeekday() - 1 + day - 1;
        int rowHeight = days.getResources().getDimensionPixelSize(R.dimen.main_month_item_height);
        int[] at = new int[2];
        days.getLocationInWindow(at);
        // The centre of that cell in window coordinates: a column is the view width / 7 wide, and
        // a row is the dimension resource high.
        float x = at[0] + (cell % 7 + 0.5f) * days.getWidth() / 7, y = at[1] + (cell / 7 + 0.5f) * rowHeight;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The hold lets the looper run between down and up, so a long hold gives long-press
        // handling time to fire before the up arrives.
        idle(hold);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    // a finger moved in ten steps, one frame apart, then a second of frames
    static void swipe(View root, View view, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // i = 0 is the down, 1 to 10 are moves in tenths of the path, and 11 is the up at the end
        // point. After the up, 60 frames (about a second) let flings and snapping settle.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + x1 + (x2 - x1) * f, at[1] + y1 + (y2 - y1) * f, 0));
            frames(root, i == 11 ? 60 : 1);
        }
    }

    static void frames(View root, int n) {
        // One bitmap the size of the root is reused for all n frames. Each frame first advances
        // the looper 16 ms, then draws so scroll animations take a step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++) {
            idle(16);
            root.draw(canvas);
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Under LEGACY graphics the shadow records drawn text and circles, which texts, textIndex
        // and circles read back.
        return Shadow.extract(canvas);
    }

    static String texts(ShadowLegacyCanvas canvas) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) all.append(canvas.getDrawnTextEvent(i).text);
        return all.toString();
    }

    static int textIndex(ShadowLegacyCanvas canvas, String text) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            // Returns the first match in drawing order; a missing text fails with that text in the
            // message.
            if (canvas.getDrawnTextEvent(i).text.equals(text)) return i;
        }
        throw new AssertionError(text + " not drawn");
    }

    // the centre heights of the circles drawn at x in a style
    private static List<Float> circles(ShadowLegacyCanvas canvas, float x, Paint.Style style) {
        List<Float> ys = new ArrayList<>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            // Matches on an exact float x, so only circles centred at the same computed x as the
            // given text count.
            if (canvas.getDrawnCircle(i).centerX == x && canvas.getDrawnCircle(i).paint.getStyle() == style) {
                ys.add(canvas.getDrawnCircle(i).centerY);
            }
        }
        return ys;
    }

    private static <T> List<T> findAll(View view, Class<T> cls) {
        List<T> found = new ArrayList<>();
        // Depth-first with the parent before its children, so results follow the tree order.
        if (cls.isInstance(view)) found.add(cls.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) view).getChildAt(i), cls));
        }
        return found;
    }
}
