package com.dalritec.bqcalendar;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the main calendar rests on: month positions, the lunar labels makeLunarFiles writes
 * for known days, and where the week starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalendarRulesTest {

    @Test
    public void monthPositionsRunFromJanuaryHundredYearsAgoTo2100() {
        List<MonthDataHelper.MonthItem> months = MonthDataHelper.getMonthData();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals((year - 100) * 100, months.get(0).getYear() * 100 + months.get(0).getMonth());
        assertEquals(2100 * 100 + 11, months.get(months.size() - 1).getYear() * 100 + months.get(months.size() - 1).getMonth());
        MonthDataHelper.MonthItem june2030 = months.get(MonthDataHelper.getPosition(2030, 5));
        assertEquals(2030 * 100 + 5, june2030.getYear() * 100 + june2030.getMonth());
        MonthDataHelper.MonthItem today = months.get(MonthDataHelper.getNowIndex());
        assertEquals(MonthDataHelper.getCurYear() * 100 + MonthDataHelper.getCurMonth(), today.getYear() * 100 + today.getMonth());
        // out of range falls back to today's month
        assertEquals(MonthDataHelper.getNowIndex(), MonthDataHelper.getPosition(2030, 12));
        assertEquals(MonthDataHelper.getNowIndex(), MonthDataHelper.getPosition(2101, 0));
    }

    @Test
    public void lunarLabelsOfKnownDaysForEitherWeekStart() throws Exception {
        MonthDataHelper.MonthItem feb2026 = new MonthDataHelper.MonthItem(2026, Calendar.FEBRUARY);
        // 1 February 2026 is a Sunday: Sunday-first grids start on it, Monday-first on 26 January
        String[][] sunday = MonthDataHelper.updateItemLunarFormFile(feb2026, null);
        assertEquals("立春", sunday[0][3]);   // 4 Feb
        assertEquals("十八", sunday[0][4]);   // 5 Feb, 腊月十八
        assertEquals("除夕", sunday[2][1]);   // 16 Feb
        assertEquals("春节", sunday[2][2]);   // 17 Feb
        assertEquals("情人", sunday[1][6]);   // 14 Feb
        Utils.setWeekShowStyle(MonthWeekTitleView.STYLE_FIRST_MONDAY);
        String[][] monday = MonthDataHelper.updateItemLunarFormFile(feb2026, null);
        assertEquals("腊八", monday[0][0]);   // 26 Jan
        assertEquals("立春", monday[1][2]);
        assertEquals("春节", monday[3][1]);
        // 25 July 2025 opens the leap sixth month (Monday-first, 1 July a Tuesday in column 1)
        assertEquals("闰六", MonthDataHelper.updateItemLunarFormFile(
                new MonthDataHelper.MonthItem(2025, Calendar.JULY), null)[3][4]);
    }

    @Test
    public void weekStartAndShowStyleDecideWhereDaysAndLabelsGo() {
        String[][] labels = new String[6][7];
        for (String[] row : labels) Arrays.fill(row, "初五");
        labels[2][2] = "春节";   // 17 Feb 2026 in a Sunday-first grid
        ShadowLegacyCanvas all = drawFebruary2026(MonthWeekTitleView.STYLE_FIRST_SUNDAY, 1, labels);
        assertEquals(0, column(all, "1"));
        assertEquals(2, column(all, "春节"));
        assertEquals(27, MainCalendarTest.texts(all).split("初五", -1).length - 1);

        labels[2][2] = "初五";
        labels[3][1] = "春节";   // the same day in a Monday-first grid
        ShadowLegacyCanvas festivals = drawFebruary2026(MonthWeekTitleView.STYLE_FIRST_MONDAY, 0, labels);
        assertEquals(6, column(festivals, "1"));
        assertEquals(1, column(festivals, "春节"));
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
        view.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getViewHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 280, view.getViewHeight());
        return MainCalendarTest.draw(view);
    }

    private static int column(ShadowLegacyCanvas canvas, String text) {
        return (int) (canvas.getDrawnTextEvent(MainCalendarTest.textIndex(canvas, text)).x / 40);
    }
}
