/*
 * Holds the app-wide month model for the calendar pager: every month from January a century back
 * through December 2100, today's date with its list index, and the selected date. The list is
 * built when the class loads and rebuilt by onResume when the date changes. Month-view clicks
 * reach one shared listener, which forwards them to soft-referenced subscribers. Lunar labels for
 * each day cell go into one cache file per month, written by a background run or on demand, and
 * the reader slices them by the week-start setting. A set of year*100+month keys records which
 * month pages have saved state.
 */
package com.dalritec.bqcalendar.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MonthDataHelper {
    /**
     * Today's date as seen at the last rebuild; onResume compares against these to detect a date
     * change.
     */
    private static int curYear, curMonth, curDay;
    /**
     * The user's chosen date, kept apart from today's and changed only through setSelectedDate.
     */
    private static int selectedYear, selectedMonth, selectedDay;

    /**
     * Position of the current month in data, and also the fallback getPosition returns for dates
     * outside the list.
     */
    private static int nowIndex = 0;

    public static int getCurYear() {
        return curYear;
    }

    public static int getCurMonth() {
        return curMonth;
    }

    public static int getCurDay() {
        return curDay;
    }

    public static int getNowIndex() {
        return nowIndex;
    }

    public static int getSelectedYear() {
        return selectedYear;
    }

    public static int getSelectedMonth() {
        return selectedMonth;
    }

    public static int getSelectedDay() {
        return selectedDay;
    }

    public static void setSelectedDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
    }

    /**
     * Subscribers are held softly, so a listener with no other strong reference may be cleared and
     * is then skipped. Adding the same listener twice stores it twice, so it fires twice.
     */
    private static List<SoftReference<MonthView.OnItemClickListener>> itemClickListeners = new ArrayList<>();
    /**
     * The one listener handed to month views; it forwards each click and long click to every live
     * subscriber in insertion order.
     */
    private static MonthView.OnItemClickListener itemClickListener = new MonthView.OnItemClickListener() {
        @Override
        public void onItemClicked(int year, int month, int day) {
            for (SoftReference<MonthView.OnItemClickListener> reference : itemClickListeners) {
                if (reference.get() != null)
                    reference.get().onItemClicked(year, month, day);
            }
        }

        @Override
        public void onItemLongClicked(int year, int month, int day) {
            for (SoftReference<MonthView.OnItemClickListener> reference : itemClickListeners) {
                if (reference.get() != null)
                    reference.get().onItemLongClicked(year, month, day);
            }
        }
    };

    public static void addOnItemClickListener(MonthView.OnItemClickListener listener) {
        if (listener != null) itemClickListeners.add(new SoftReference<>(listener));
    }

    public static void removeOnItemClickListener(MonthView.OnItemClickListener listener) {
        if (listener != null) {
            // Matches are gathered first and removed afterwards, because removing from the list
            // while the for-each loop walks it would throw ConcurrentModificationException. Every
            // entry for the listener is dropped, duplicates included.
            List<SoftReference<MonthView.OnItemClickListener>> deletes = new ArrayList<>();
            for (SoftReference<MonthView.OnItemClickListener> ref : itemClickListeners) {
                if (ref.get() != null && ref.get() == listener) {
                    deletes.add(ref);
                }
            }
            for (SoftReference<MonthView.OnItemClickListener> ref : deletes) {
                itemClickListeners.remove(ref);
            }
        }
    }

    public static MonthView.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * One pager page: a year and a 0-based month, as Calendar.MONTH gives them.
     */
    public static class MonthItem {
        private int year;
        private int month;

        public MonthItem(int year, int month) {
            this.year = year;
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }
    }

    /**
     * Ordered by month with no gaps, and the first entry is January of the start year;
     * getPosition's arithmetic depends on that. Callers get the live list, not a copy.
     */
    private static List<MonthItem> data = new ArrayList<>();

    public static List<MonthItem> getMonthData() {
        return data;
    }

    public static int getStartYear() {
        if (data.size() > 0) {
            MonthItem item = data.get(0);
            return item.getYear();
        } else {
            return 0;
        }
    }

    public static int getEndYear() {
        if (data.size() > 0) {
            MonthItem item = data.get(data.size() - 1);
            return item.getYear();
        } else {
            return 0;
        }
    }

    public static int getPosition(MonthItem monthItem) {
        return getPosition(monthItem.getYear(), monthItem.getMonth());
    }

    /**
     * The index counts months since January of the first year. With a start year of 1924, March
     * 2024 (month 2) gives (2024-1924)*12+2 = 1202. An empty list, a year outside the range or a
     * month outside 0..11 yields nowIndex instead.
     */
    public static int getPosition(int year, int month) {
        int start = getStartYear();
        int end = getEndYear();
        if (data.size() > 0 && year >= start && year <= end && month >= 0 && month <= 11) {
            return (year - start) * 12 + month;
        } else {
            return nowIndex;
        }
    }

    // Months from January 100 years ago through December 2100
    private static void updateData() {
        data.clear();
        // Today's fields are read before the calendar is moved back, so they hold the real date.
        Calendar cal = Calendar.getInstance();
        curYear = cal.get(Calendar.YEAR);
        curMonth = cal.get(Calendar.MONTH);
        curDay = cal.get(Calendar.DAY_OF_MONTH);
        // Counts every calendar year from a century back through 2100 inclusive. In 2024 that is
        // 2100-2024+100+1 = 177 years, or 2124 months starting in 1924.
        int yearCount = 2100 - curYear + 100 + 1;
        cal.add(Calendar.YEAR, -100);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        // With the day pinned to the 1st, each one-month step lands on the next month's 1st.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int cy, cm;
        for (int i = 0; i < yearCount * 12; i++) {
            cy = cal.get(Calendar.YEAR);
            cm = cal.get(Calendar.MONTH);
            // The calendar advances only after its year and month are read, so entry i is the i-th
            // month from the start and nowIndex matches it.
            cal.add(Calendar.MONTH, 1);
            if (cy == curYear && cm == curMonth) {
                nowIndex = i;
            }
            MonthItem item = new MonthItem(cy, cm);
            data.add(item);
        }
    }

    static {
        // The list and today's fields exist as soon as the class loads, before any getter runs.
        updateData();
    }

    public static boolean onResume() {
        boolean updated = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Day is compared too, so crossing midnight within the same month still refreshes curDay.
        // A true result tells the caller that the list and nowIndex were rebuilt.
        if (year != curYear || month != curMonth || day != curDay) {
            updated = true;
            updateData();
        }
        return updated;
    }

    /**
     * Set while the background run is going, so a second call does not start another thread; the
     * run clears it when it ends.
     */
    private static boolean LunarFilesMaking = false;
    // Writes one file per month with 42 lines of "sundayFirstLunar_mondayFirstLunar"
    public static void makeLunarFiles() {
        if (!LunarFilesMaking) {
            LunarFilesMaking = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = SrlApplication.getMe().getDatabaseCachePath();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, -100);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    // Covers 2400 months, or 200 years from January a century back; a run starting
                    // in 1924 ends with December 2123. makeLunarFile skips existing files, so a
                    // later run only fills gaps.
                    for (int c = 0; c < 100 * 12 * 2; c++) {
                        final int year = calendar.get(Calendar.YEAR);
                        final int month = calendar.get(Calendar.MONTH);
                        makeLunarFile(path, year, month);
                        calendar.add(Calendar.MONTH, 1);
                    }
                    LunarFilesMaking = false;
                }
            }).start();
        }
    }

    /**
     * Writes one month's file unless it exists. Both the background run and a reader that finds
     * no file call it, so one month is written once.
     */
    private static synchronized void makeLunarFile(String path, int year, int month) {
        // The key is year*100 plus the 0-based month, so March 2024 becomes
        // "lunar_202402.srl". updateItemLunarFromFile reads the same names.
        File dbFile = new File(path, "lunar_" + (year * 100 + month) + ".srl");
        // An existing file is taken as complete, and only a missing one is written.
        if (!dbFile.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime, and then
                // nothing is written.
                if (dbFile.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(dbFile);
                    try {
                        Calendar calSunday = Calendar.getInstance();
                        calSunday.set(year, month, 1);
                        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting
                        // DAY_OF_WEEK-1 steps back to the Sunday on or before the 1st. A 1st on a
                        // Wednesday (4) goes back 3 days.
                        calSunday.add(Calendar.DAY_OF_MONTH, -(calSunday.get(Calendar.DAY_OF_WEEK) - 1));
                        Calendar calMonday = Calendar.getInstance();
                        calMonday.set(year, month, 1);
                        // The Monday-first start: (DAY_OF_WEEK-1+6)%7 is 0 for Monday (2), 2 for
                        // Wednesday (4) and 6 for Sunday (1), the number of days back to the
                        // Monday on or before the 1st.
                        calMonday.add(Calendar.DAY_OF_MONTH, -((calMonday.get(Calendar.DAY_OF_WEEK) - 1 + 6) % 7));
                        // Six rows of seven cells, 42 days in all, enough for any month's grid.
                        // Each cell becomes one line, and both grids advance together.
                        for (int i = 0; i < 6; i++) {
                            for (int j = 0; j < 7; j++) {
                                LunarCalendar lunarCalendarSunday = new LunarCalendar(calSunday.getTime());
                                LunarCalendar lunarCalendarMonday = new LunarCalendar(calMonday.getTime());
                                String lunarSunday = "";
                                // Label priority is lunar festival, then solar festival, then
                                // solar term, and only when all are empty the lunar day. A lunar
                                // month's first day shows the month name instead of the day.
                                if (lunarCalendarSunday.isLFestival()) {
                                    lunarSunday = lunarCalendarSunday.getLFestivalName();
                                } else if (lunarCalendarSunday.isSFestival()) {
                                    lunarSunday = lunarCalendarSunday.getSFestivalName();
                                } else {
                                    String term = lunarCalendarSunday.getTermString();
                                    if (!TextUtils.isEmpty(term)) lunarSunday = term;
                                }
                                if (TextUtils.isEmpty(lunarSunday)) {
                                    lunarSunday = lunarCalendarSunday.getLunarDayString();
                                    if ("初一".equals(lunarSunday))
                                        lunarSunday = lunarCalendarSunday.getLunarMonthString() + "月";
                                }
                                // Three month names produced above are swapped for the forms
                                // shown.
                                if ("一月".equals(lunarSunday)) lunarSunday = "正月";
                                if ("十一月".equals(lunarSunday)) lunarSunday = "冬月";
                                if ("十二月".equals(lunarSunday)) lunarSunday = "腊月";
                                // A leap month's first day ("闰六月") keeps
                                // two characters, "闰六".
                                if (lunarSunday.startsWith("闰")) lunarSunday = lunarSunday.substring(0, 2);
                                // The Monday-first cell follows the same label rules as the Sunday
                                // one.
                                String lunarMonday = "";
                                if (lunarCalendarMonday.isLFestival()) {
                                    lunarMonday = lunarCalendarMonday.getLFestivalName();
                                } else if (lunarCalendarMonday.isSFestival()) {
                                    lunarMonday = lunarCalendarMonday.getSFestivalName();
                                } else {
                                    String term = lunarCalendarMonday.getTermString();
                                    if (!TextUtils.isEmpty(term)) lunarMonday = term;
                                }
                                if (TextUtils.isEmpty(lunarMonday)) {
                                    lunarMonday = lunarCalendarMonday.getLunarDayString();
                                    if ("初一".equals(lunarMonday))
                                        lunarMonday = lunarCalendarMonday.getLunarMonthString() + "月";
                                }
                                if ("一月".equals(lunarMonday)) lunarMonday = "正月";
                                if ("十一月".equals(lunarMonday)) lunarMonday = "冬月";
                                if ("十二月".equals(lunarMonday)) lunarMonday = "腊月";
                                if (lunarMonday.startsWith("闰")) lunarMonday = lunarMonday.substring(0, 2);
                                // updateItemLunarFromFile slices fixed offsets 0–2 and 3–5 of this
                                // line, so it expects two characters on each side of the
                                // underscore.
                                String value = lunarSunday + "_" + lunarMonday;
                                Log.i("updateItemLunarFromFile", "value = " + value);
                                // getBytes and the reader's InputStreamReader both use the
                                // platform default charset, so the text reads back the same. Byte
                                // 10 ends the line for readLine.
                                fos.write(value.getBytes());
                                fos.write(10);
                                calSunday.add(Calendar.DAY_OF_MONTH, 1);
                                calMonday.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file would be skipped by every later run.
                dbFile.delete();
            }
        }
    }

    /**
     * Reads the month file makeLunarFiles writes into the database cache path. A passed-in ls is
     * reused and must be at least 6x7. Every cell is blanked first, so a missing or short file
     * leaves "" in the unfilled cells.
     */
    public static String[][] updateItemLunarFromFile(MonthItem item, String[][] ls) {
        final String[][] lunars;
        // Without a buffer a fresh 6x7 array is made; callers can pass the previous result back to
        // avoid allocating one per page.
        if (ls == null) {
            lunars = new String[][]{
                new String[7], new String[7], new String[7], new String[7], new String[7], new String[7]
            };
        } else {
            lunars = ls;
        }
        // Week style 257: week starts on Sunday
        boolean isSunday = Utils.getWeekShowStyle() == MonthWeekTitleView.STYLE_FIRST_SUNDAY;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                lunars[i][j] = "";
            }
        }
        String path = SrlApplication.getMe().getDatabaseCachePath();
        // A month shown before the background run reaches it is written here first
        makeLunarFile(path, item.year, item.month);
        try {
            InputStream inputStream = new FileInputStream(new File(path, "lunar_" + (item.year * 100 + item.month) + ".srl"));
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                int index = 0;
                int row, col;
                while ((line = br.readLine()) != null) {
                    if (!com.dalritec.bquick.util.Utils.isEmpty(line)) {
                        row = index / 7;
                        col = index % 7;
                        // Each line holds the Sunday-first text, then the Monday-first text
                        String lunar = line.substring(isSunday ? 0 : 3, isSunday ? 2 : 5);
                        if ("廿十".equals(lunar)) lunar = "二十";
                        if ("卅十".equals(lunar)) lunar = "三十";
                        lunars[row][col] = lunar;
                    }
                    index++;
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lunars;
    }

    /**
     * Keys are year*100+month, e.g. 202402 for month 2 of 2024. The list is a LinkedList, so each
     * lookup scans every entry.
     */
    private static List<Integer> MonthPageStateCache = new LinkedList<>();
    public static boolean isMonthPageState(int year, int month) {
        int key = year * 100 + month;
        return MonthPageStateCache.contains(key);
    }
    public static void putMonthPageState(int year, int month) {
        int key = year * 100 + month;
        // Duplicates are kept out, so a single removeMonthPageState call clears a month.
        if (!MonthPageStateCache.contains(key)) {
            MonthPageStateCache.add(key);
        }
    }
    public static void removeMonthPageState(int year, int month) {
        int key = year * 100 + month;
        // The cast selects remove(Object), which drops the entry equal to key; without it,
        // remove(int) would treat key as a list index.
        MonthPageStateCache.remove((Object)key);
    }
    public static void clearMonthPageState() {
        MonthPageStateCache.clear();
    }
}
