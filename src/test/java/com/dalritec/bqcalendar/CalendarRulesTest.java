/*
 * Robolectric tests that run the real calendar classes. The week start and show style are stored
 * through Utils, and tests set them before drawing. Month tests read positions from
 * MonthDataHelper. Label tests check the lunar text at grid cells [row][column]. View tests
 * inflate, measure and lay out views at fixed sizes and read what was drawn through the legacy
 * shadow canvas; one test uses a real bitmap under native graphics instead. The drawing and
 * frame-stepping helpers come from MainCalendarTest.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.CardMonthListScrollView;
import com.dalritec.bqcalendar.views.CardMonthPageView;
import com.dalritec.bqcalendar.views.MonthScrollContentView;
import com.dalritec.bqcalendar.views.MonthScrollView;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the main calendar rests on: month positions, the lunar labels makeLunarFiles writes
 * for known days, where the week starts, and how the calendar views measure, lay out and take touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalendarRulesTest {

    @Test
    public void monthPositionsRunFromJanuaryHundredYearsAgoTo2100() {
        List<MonthDataHelper.MonthItem> months = MonthDataHelper.getMonthData();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // year * 100 + month packs both into one number for a single comparison. Months are
        // zero-based, so the first item must be January (0) of the year a hundred years back; with
        // year 2026 that is 192600.
        assertEquals((year - 100) * 100, months.get(0).getYear() * 100 + months.get(0).getMonth());
        // The last item is December 2100, month 11.
        assertEquals(2100 * 100 + 11, months.get(months.size() - 1).getYear() * 100 + months.get(months.size() - 1).getMonth());
        // getPosition takes a zero-based month, so 5 means June.
        MonthDataHelper.MonthItem june2030 = months.get(MonthDataHelper.getPosition(2030, 5));
        assertEquals(2030 * 100 + 5, june2030.getYear() * 100 + june2030.getMonth());
        MonthDataHelper.MonthItem today = months.get(MonthDataHelper.getNowIndex());
        assertEquals(MonthDataHelper.getCurYear() * 100 + MonthDataHelper.getCurMonth(), today.getYear() * 100 + today.getMonth());
        // out of range falls back to today's month
        assertEquals(MonthDataHelper.getNowIndex(), MonthDataHelper.getPosition(2030, 12));
        // Month 12 is invalid even within the year range, and 2101 lies past the last item;
        // neither may throw.
        assertEquals(MonthDataHelper.getNowIndex(), MonthDataHelper.getPosition(2101, 0));
    }

    @Test
    public void lunarLabelsOfKnownDaysForEitherWeekStart() throws Exception {
        MonthDataHelper.MonthItem feb2026 = new MonthDataHelper.MonthItem(2026, Calendar.FEBRUARY);
        // 1 February 2026 is a Sunday: Sunday-first grids start on it, Monday-first on 26 January
        String[][] sunday = MonthDataHelper.updateItemLunarFromFile(feb2026, null);
        // Row 0 of a Sunday-first grid runs from 1 to 7 Feb, so column 3 is the 4th.
        assertEquals("立春", sunday[0][3]);   // 4 Feb
        assertEquals("十八", sunday[0][4]);   // 5 Feb, 腊月十八
        // Row 2 starts on Sunday 15 Feb, so column 1 is the 16th and column 2 the 17th.
        assertEquals("除夕", sunday[2][1]);   // 16 Feb
        assertEquals("春节", sunday[2][2]);   // 17 Feb
        // 14 Feb is the Saturday that closes row 1, in column 6.
        assertEquals("情人", sunday[1][6]);   // 14 Feb
        // From here on the week starts on Monday for every later grid in this test.
        Utils.setWeekShowStyle(MonthWeekTitleView.STYLE_FIRST_MONDAY);
        String[][] monday = MonthDataHelper.updateItemLunarFromFile(feb2026, null);
        // Row 0 of a Monday-first grid starts on 26 Jan, the eighth day of the twelfth lunar
        // month, since 5 Feb is its eighteenth.
        assertEquals("腊八", monday[0][0]);   // 26 Jan
        // 4 Feb is the Wednesday of row 1 (2 to 8 Feb), in column 2.
        assertEquals("立春", monday[1][2]);
        // 17 Feb, a Tuesday, sits in row 3 (16 to 22 Feb) at column 1.
        assertEquals("春节", monday[3][1]);
        // 25 July 2025 opens the leap sixth month (Monday-first, 1 July a Tuesday in column 1)
        assertEquals("闰六", MonthDataHelper.updateItemLunarFromFile(
                new MonthDataHelper.MonthItem(2025, Calendar.JULY), null)[3][4]);
    }

    @Test
    public void weekStartAndShowStyleDecideWhereDaysAndLabelsGo() {
        String[][] labels = new String[6][7];
        // Every cell reads 初五 except the festival set below, so counting 初五 shows whether ordinary
        // labels are drawn at all.
        for (String[] row : labels) Arrays.fill(row, "初五");
        labels[2][2] = "春节";   // 17 Feb 2026 in a Sunday-first grid
        // Show style 1 is expected to draw every ordinary label as well as the festival.
        ShadowLegacyCanvas all = drawFebruary2026(MonthWeekTitleView.STYLE_FIRST_SUNDAY, 1, labels);
        // Sunday 1 Feb lands in column 0 when Sunday comes first.
        assertEquals(0, column(all, "1"));
        assertEquals(2, column(all, "春节"));
        // February 2026 has 28 days and one of them shows 春节, leaving 27 cells with 初五. Splitting
        // with -1 keeps trailing empty pieces, so the piece count minus one equals the number of
        // matches.
        assertEquals(27, MainCalendarTest.texts(all).split("初五", -1).length - 1);

        labels[2][2] = "初五";
        labels[3][1] = "春节";   // the same day in a Monday-first grid
        ShadowLegacyCanvas festivals = drawFebruary2026(MonthWeekTitleView.STYLE_FIRST_MONDAY, 0, labels);
        // In a Monday-first grid, Sunday 1 Feb moves to the last column, 6.
        assertEquals(6, column(festivals, "1"));
        assertEquals(1, column(festivals, "春节"));
        // Show style 0 is expected to leave ordinary labels out and keep only the festival.
        assertFalse(MainCalendarTest.texts(festivals).contains("初五"));
    }

    // February 2026 in cells 40 wide, in the app's theme as on its screens
    private ShadowLegacyCanvas drawFebruary2026(int weekStyle, int showStyle, String[][] labels) {
        Utils.setWeekShowStyle(weekStyle);
        Utils.setCalendarShowStyle(showStyle);
        MonthView view = (MonthView) LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.view_main_month_content_calendar, null).findViewById(R.id.items);
        view.setLunars(labels);
        view.setDate(2026, Calendar.FEBRUARY, 0, 0, 0);
        // A width of 280 gives seven cells of 40, which column() relies on. The height is the
        // view's own getViewHeight.
        view.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getViewHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 280, view.getViewHeight());
        return MainCalendarTest.draw(view);
    }

    @Test
    public void cardListAndPanesLayOutFromTheirOwnCornerAndPagesWrapTheirContent() {
        Context context = themed();
        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(0, 100, 0, 0);   // as below a bar
        CardMonthListScrollView list = new CardMonthListScrollView(context);
        parent.addView(list, new LinearLayout.LayoutParams(480, 600));
        MonthScrollContentView panes = new MonthScrollContentView(context);
        View left = new View(context);
        left.setMinimumHeight(300);
        panes.setChildViews(left, new View(context));
        ScrollView scroll = new ScrollView(context);   // measures its child with no height limit
        scroll.addView(panes);
        parent.addView(scroll, new LinearLayout.LayoutParams(480, 400));
        parent.measure(exactly(480), exactly(1100));
        parent.layout(0, 0, 480, 1100);

        // The list sits below the parent's 100-pixel top padding.
        assertEquals(100, list.getTop());
        View mover = list.getChildAt(2), bar = list.getChildAt(3);
        // Children are placed relative to the list itself, so the mover's top is 0 and not the
        // list's own top of 100.
        assertEquals(Arrays.asList(0, 0, 480, 600), Arrays.asList(mover.getLeft(), mover.getTop(), mover.getRight(), mover.getBottom()));
        // The bottom bar ends at the list's 600-pixel height.
        assertEquals(600, bar.getBottom());
        // The panes take their height from their child, the left view with a minimum of 300, even
        // though the ScrollView sets no limit.
        assertEquals(300, panes.getHeight());
        View right = panes.getChildAt(1);
        // The two panes split the 480 width, and the right one covers 240 to 480.
        assertEquals(Arrays.asList(240, 0, 480, 300), Arrays.asList(right.getLeft(), right.getTop(), right.getRight(), right.getBottom()));

        CardMonthPageView page = new CardMonthPageView(context);
        page.measure(exactly(480), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        // Offered up to 2000 with AT_MOST, the page must measure to its content instead of taking
        // all of it.
        assertTrue(page.getMeasuredHeight() < 2000);
    }

    @Test
    public void dragFromBottomWhileCardSlidesUpKeepsTheMonthItBrings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        CardMonthListScrollView list = new CardMonthListScrollView(themed());
        activity.setContentView(list);
        list.initMonthCardLayout();
        View root = activity.getWindow().getDecorView();
        MainCalendarTest.frames(root, 3);
        list.getChildAt(3).performClick();   // the bottom bar brings up the month before
        MainCalendarTest.frames(root, 5);
        int h = list.getHeight();
        // Four events make an upward drag from near the bottom while the card is still moving:
        // DOWN at h-10, MOVEs at h-60 and h-110, then UP at h-110.
        for (int i = 0; i < 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 150, h - 10 - 50 * Math.min(i, 2), 0));
        }
        MainCalendarTest.frames(root, 60);
        // The drag must not undo what the click brought: the month shown stays the one before
        // today's.
        assertEquals(MonthDataHelper.getNowIndex() - 1, MonthDataHelper.getPosition(list.getCurrentMonthItem()));
    }

    @Test
    public void cancelledSideDragIsReleasedAndTheNextOneStarts() {
        final List<String> calls = new ArrayList<>();
        MonthScrollView scroll = new MonthScrollView(themed());
        // A dynamic Proxy implements every listener method. It records the names of the
        // onScrollTouch methods and returns false for boolean methods and null for the rest.
        scroll.setOnScrollListener((MonthScrollView.OnScrollListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MonthScrollView.OnScrollListener.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("onScrollTouch")) calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // A first drag is cancelled part-way, then a second one begins. The cancel must end the
        // first drag with onScrollTouchUp so that the second can report its own start.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE};
        for (int action : actions) {
            // MOVE events go to x 100 and all others to x 200, so each move is a 100-pixel
            // sideways drag; y stays at 10.
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_MOVE ? 100 : 200, 10, 0));
        }
        assertEquals(Arrays.asList("onScrollTouchStart", "onScrollTouchUp", "onScrollTouchStart"), calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dayAndWeekViewsTakeAThemedFontAndWeekTitlesSitBelowTheMiddle() {
        // buttons in this theme carry a font family, which the super constructor sets before init
        Context material = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light);
        // Construction is the check here: an exception thrown from either constructor fails the
        // test.
        new MonthView(material);
        new MonthWeekTitleView(material);

        MonthWeekTitleView week = (MonthWeekTitleView) LayoutInflater.from(themed())
                .inflate(R.layout.view_main_month_content_calendar, null).findViewById(R.id.week);
        week.measure(exactly(280), exactly(64));
        week.layout(0, 0, 280, 64);
        Bitmap drawn = Bitmap.createBitmap(280, 64, Bitmap.Config.ARGB_8888);
        week.draw(new Canvas(drawn));
        int lowest = 0;   // the lowest row the titles reach, above the bottom line
        // Scans rows 0-49 of the 64-pixel view and keeps the last row that has any non-transparent
        // pixel.
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 280; x++) if (Color.alpha(drawn.getPixel(x, y)) != 0) lowest = y;
        }
        // The titles must reach past row 36, below the middle at 32.
        assertTrue(lowest > 36);
    }

    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int column(ShadowLegacyCanvas canvas, String text) {
        // Divides the text's x by the 40-pixel cells of drawFebruary2026; for example, x 85 gives
        // column 2.
        return (int) (canvas.getDrawnTextEvent(MainCalendarTest.textIndex(canvas, text)).x / 40);
    }
}
