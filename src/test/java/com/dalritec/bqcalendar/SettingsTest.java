/*
 * Checks that choices on the settings screen are stored and reach the screens already open. setUp
 * launches MainActivity from the package's launch intent, discards the guide opened by the first
 * start, and taps the gear to get the SettingActivity intent. It builds that activity while the
 * main screen is paused and then stopped, so MainActivity stays alive behind it. Each test clicks
 * a control, idles the main looper, and reads the result back from storage and from both screens.
 * Action bar colours come through barColor, month cells through cells(), the calendar fragment
 * through calendar(), and the colour picker is driven with raw touches through tap and touch.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.fragment.FlowCalendarFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.ActionBarColorSelectItemView;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;
import com.dalritec.bquick.BqActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.ColorCircle;
import org.openintents.ColorSlider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's choices reach the stored values and every open screen; the guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private MainActivity main;
    private SettingActivity setting;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the settings screen's update check asks no server: without the URL it ends with no update
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("UMENG_UPDATE_URL");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // visible() attaches the window, so the action bar and the month grids are laid out and
        // can be found.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        main = mainScreen.get();
        // Taking the guide's intent off the queue leaves the gear's intent as the next one.
        shadowOf(main).getNextStartedActivity(); // the guide of the first start
        tapBarItem(main, 1); // the gear
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing the main screen before the settings screen is created, and stopping it
        // afterwards, follows the order Android uses when one activity covers another.
        mainScreen.pause();
        setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().visible().get();
        mainScreen.stop();
        idle();
    }

    @Test
    public void presetColourBecomesThemeOfEveryScreen() throws Exception {
        ActionBarColorSelectItemView item = (ActionBarColorSelectItemView) setting.findViewById(R.id.color_item_1);
        int color = item.getColor();
        item.performClick();
        idle();
        // The value is read from storage rather than from the view, so the test proves the click
        // was persisted.
        assertEquals(color, stored("ThemeColor"));
        assertTrue(item.isSelected());
        // Item 6 is the one marked on opening with the default theme, and selecting item 1 must
        // clear it.
        assertFalse(((ActionBarColorSelectItemView) setting.findViewById(R.id.color_item_6)).isSelected());
        assertEquals(color, barColor(setting));
        assertEquals(color, barColor(main));
        View calendarRoot = calendar().getView().findViewById(R.id.root);
        // The calendar's root background follows the theme as well as the action bars.
        assertEquals(color, ((ColorDrawable) calendarRoot.getBackground()).getColor());
    }

    @Test
    public void customColourFromThePicker() throws Exception {
        setting.findViewById(R.id.custom_color).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ColorCircle circle = (ColorCircle) dialog.findViewById(R.id.colorcircle);
        ColorSlider slider = (ColorSlider) dialog.findViewById(R.id.saturation);
        // the left edge of the wheel is cyan; the slider then runs from cyan to black
        tap(circle, 0, circle.getHeight() / 2f);
        // With the circle at cyan, 0xff00ffff, the saturation slider's first colour is that same
        // cyan.
        assertEquals(0xff00ffff, slider.getColorAt(0));
        tap(slider, slider.getWidth() / 2f, slider.getHeight() / 2f);
        // A tap on the slider only changes the shade; the dialog stays open until the centre is
        // tapped.
        assertTrue(dialog.isShowing());
        // a tap on the centre picks the half-dark cyan
        tap(circle, circle.getWidth() / 2f, circle.getHeight() / 2f);
        idle();
        // 0xff008080 is cyan with green and blue halved from 0xff to 0x80, the slider's midpoint
        // between cyan and black.
        int picked = 0xff008080;
        assertFalse(dialog.isShowing());
        assertEquals(picked, stored("CustomColor"));
        assertEquals(picked, stored("ThemeColor"));
        // The custom slot shows the picked colour and takes the selection away from the presets.
        ActionBarColorSelectItemView custom = (ActionBarColorSelectItemView) setting.findViewById(R.id.color_item_custom);
        assertEquals(picked, custom.getColor());
        assertTrue(custom.isSelected());
        assertEquals(picked, barColor(main));
    }

    @Test
    public void showStyleRedrawsTheLunarLines() throws Exception {
        for (MonthView.Item item : cells(main)) assertTrue(item.isShowLunar); // default 1: every lunar line
        setting.findViewById(R.id.style_button1).performClick();
        idle();
        // The first style button stores -1, not 1, so stored values and button positions differ.
        assertEquals(-1, stored("CalendarShowStyle"));
        assertEquals("不显示农历", text(setting, R.id.style1));
        assertEquals(Utils.getThemeColor(), ((TextView) setting.findViewById(R.id.style1)).getCurrentTextColor());
        assertTrue(marked(R.id.style_icon1));
        assertFalse(marked(R.id.style_icon3));
        for (MonthView.Item item : cells(main)) assertFalse(item.isShowLunar);
    }

    @Test
    public void weekStartsOnMonday() throws Exception {
        setting.findViewById(R.id.week_style_monday_switch).performClick();
        idle();
        // 258 is what a Monday start stores. The two checkboxes then flip, so that only one of
        // them is checked.
        assertEquals(258, stored("WeekShowStyle"));
        assertTrue(checked(R.id.week_style_monday_switch));
        assertFalse(checked(R.id.week_style_sunday_switch));
        MonthWeekTitleView week = Start.find(main.getWindow().getDecorView(), MonthWeekTitleView.class);
        // getWeekTitle is private, so reflection calls it with column 0 to get the title of the
        // first column.
        Method title = MonthWeekTitleView.class.getDeclaredMethod("getWeekTitle", int.class);
        title.setAccessible(true);
        assertEquals("一", title.invoke(week, 0));
        MonthView.Item first = cells(main).get(0);
        Calendar day = Calendar.getInstance();
        // Calendar.set keeps today's time of day, which does not change the weekday being checked.
        day.set(first.year, first.month, first.day);
        assertEquals(Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void flowMonthStyleSwapsTheCalendarAtTheSameMonth() throws Exception {
        // The search dialog's month is 1-based, so 5 is May, which MonthItem reports 0-based as 4.
        calendar().onSelectDateCompleted(2020, 5); // the search dialog's choice: May 2020
        setting.findViewById(R.id.month_style_flow_switch).performClick();
        idle();
        assertEquals(CalendarFragment.Style.FLOW.getId(), stored("CalendarMonthStyle"));
        assertTrue(checked(R.id.month_style_flow_switch));
        assertFalse(checked(R.id.month_style_card_switch));
        assertEquals(app.getString(R.string.flow_month_touch_tip),
                text(setting, R.id.month_style_tip));
        // calendar() is read again after the switch, because the fragment in the container has
        // been replaced.
        CalendarFragment shown = calendar();
        assertTrue(shown instanceof FlowCalendarFragment);
        MonthDataHelper.MonthItem month = shown.getFirstVisibleItem();
        // year * 100 + month packs the month into one number: 2020 * 100 + 4 = 202004. This shows
        // the flow calendar opens on the same May.
        assertEquals(202004, month.getYear() * 100 + month.getMonth());
    }

    @Test
    public void helpOpensTheGuideWhichAlsoOpensOnTheFirstStartOnly() throws Exception {
        tapBarItem(setting, 0);
        Intent intent = shadowOf(setting).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        assertEquals("版本 2.9.1", text(guide, R.id.guide_version));
        assertTrue(text(guide, R.id.guide_help).startsWith("左滑日历"));
        // the first start (setUp) opened it; a second start does not
        Activity again = Start.launch();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // the picker opens on the custom colour; only a press and release on its centre picks
    @Test
    public void pickerPicksOnlyOnTheCentre() throws Exception {
        setting.findViewById(R.id.custom_color).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorCircle circle = (ColorCircle) dialog.findViewById(R.id.colorcircle);
        assertEquals(0xffe76243, circle.getColor());
        // A tap on the right edge sets the circle to red without closing the dialog.
        tap(circle, circle.getWidth(), circle.getHeight() / 2f); // red
        float c = circle.getWidth() / 2f;
        // A press on the centre released at the left edge must not pick. The circle keeps red, the
        // dialog stays open, and the stored custom and theme colours are unchanged. The press uses
        // c for both coordinates, taking the circle as square.
        touch(circle, MotionEvent.ACTION_DOWN, c, c);
        touch(circle, MotionEvent.ACTION_UP, 0, c);
        idle();
        assertEquals(0xffff0000, circle.getColor());
        assertTrue(dialog.isShowing());
        assertEquals(0xffe76243, Utils.getCustomColor());
        assertEquals(0xffdf5948, Utils.getThemeColor());
    }

    // the marks on opening: the stored theme's colour item, show style 1, Sunday, card
    @Test
    public void selectionMarksFollowTheStoredChoices() throws Exception {
        int[] ids = {R.id.color_item_1, R.id.color_item_2, R.id.color_item_3, R.id.color_item_4, R.id.color_item_5,
                R.id.color_item_6, R.id.color_item_7, R.id.color_item_8, R.id.color_item_custom};
        for (int id : ids) {
            ActionBarColorSelectItemView item = (ActionBarColorSelectItemView) setting.findViewById(id);
            // Exactly one colour item, number 6, is marked for the default theme.
            assertEquals(id == R.id.color_item_6, item.isSelected());
        }
        // The unselected style label is grey 0xffcccccc, while the selected one takes the theme
        // colour.
        assertEquals(0xffcccccc, ((TextView) setting.findViewById(R.id.style1)).getCurrentTextColor());
        assertEquals(Utils.getThemeColor(), ((TextView) setting.findViewById(R.id.style3)).getCurrentTextColor());
        assertTrue(marked(R.id.style_icon3));
        assertFalse(marked(R.id.style_icon1));
        assertTrue(checked(R.id.week_style_sunday_switch));
        assertTrue(checked(R.id.month_style_card_switch));
        assertEquals(app.getString(R.string.card_month_touch_tip),
                text(setting, R.id.month_style_tip));
    }

    // the style item's selection frame is drawn
    private boolean marked(int iconId) {
        // A marked icon holds a BitmapDrawable with a bitmap; any other drawable counts as
        // unmarked.
        Drawable icon = ((ImageView) setting.findViewById(iconId)).getDrawable();
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
    }

    private CalendarFragment calendar() {
        // Looks the fragment up by container on each call, so it returns the current one after a
        // style switch.
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void idle() {
        // Runs every queued main-looper task, including those posted by clicks, so a check sees
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int barColor(Activity activity) {
        BqActionBar bar = Start.find(activity.getWindow().getDecorView(), BqActionBar.class);
        // Reads the colour straight from the bar's ColorDrawable background.
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    // i counts the bar's action items from the left
    static void tapBarItem(Activity activity, int i) {
        // Child 2 of the bar holds the action items, and each item is a group whose first child
        // takes the click; index 1 on the main screen is the gear.
        BqActionBar bar = Start.find(activity.getWindow().getDecorView(), BqActionBar.class);
        ViewGroup items = (ViewGroup) bar.getChildAt(2);
        ((ViewGroup) items.getChildAt(i)).getChildAt(0).performClick();
    }

    static void tap(View view, float x, float y) {
        // A press and a release at the same point make a tap, and each event gets its own current
        // timestamp.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    public static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, so an up sent later carries its own time as down
        // time rather than the press's.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private int stored(String name) { // each setting has its own preferences file, named as its key
        // Each setting lives in its own preferences file named after its key, and a missing value
        // reads as 0.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, 0);
    }

    private boolean checked(int id) {
        return ((CheckBox) setting.findViewById(id)).isChecked();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the cells of every month grid on the screen
    public static List<MonthView.Item> cells(Activity activity) throws Exception {
        // MonthView keeps its cells in a private two-dimensional field called days, read here by
        // reflection. Rows are flattened in order, so item 0 is the top-left cell of the first
        // grid found.
        List<MonthView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // With no grid found, the every-cell checks would pass without checking anything, so at
        // least one grid is required.
        assertFalse(views.isEmpty());
        Field days = MonthView.class.getDeclaredField("days");
        days.setAccessible(true);
        List<MonthView.Item> items = new ArrayList<>();
        for (MonthView view : views) {
            for (MonthView.Item[] row : (MonthView.Item[][]) days.get(view)) {
                for (MonthView.Item item : row) items.add(item);
            }
        }
        return items;
    }

    private static void collect(View view, List<MonthView> out) {
        // Unlike RemindsTest.findAll, this walk does not skip GONE views, so hidden grids are
        // collected too.
        if (view instanceof MonthView) out.add((MonthView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
