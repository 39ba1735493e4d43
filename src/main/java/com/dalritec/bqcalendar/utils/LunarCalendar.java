package com.dalritec.bqcalendar.utils;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The lunar date, festival and solar term of one day, as the calendar labels them. The conversion
 * itself comes from com.nlf.calendar. Festival and term names are two characters, the width the
 * month grid keeps for a label (see MonthDataHelper.makeLunarFiles).
 */
public class LunarCalendar {
    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /** Keyed month * 100 + day */
    private static final Map<Integer, String> L_FESTIVALS = new HashMap<>();
    private static final Map<Integer, String> S_FESTIVALS = new HashMap<>();

    static {
        L_FESTIVALS.put(101, "春节");
        L_FESTIVALS.put(115, "元宵");
        L_FESTIVALS.put(505, "端午");
        L_FESTIVALS.put(707, "七夕");
        L_FESTIVALS.put(715, "中元");
        L_FESTIVALS.put(815, "中秋");
        L_FESTIVALS.put(909, "重阳");
        L_FESTIVALS.put(1208, "腊八");
        L_FESTIVALS.put(1223, "小年");

        S_FESTIVALS.put(101, "元旦");
        S_FESTIVALS.put(214, "情人");
        S_FESTIVALS.put(308, "妇女");
        S_FESTIVALS.put(312, "植树");
        S_FESTIVALS.put(401, "愚人");
        S_FESTIVALS.put(501, "劳动");
        S_FESTIVALS.put(504, "青年");
        S_FESTIVALS.put(601, "儿童");
        S_FESTIVALS.put(701, "建党");
        S_FESTIVALS.put(801, "建军");
        S_FESTIVALS.put(910, "教师");
        S_FESTIVALS.put(1001, "国庆");
        S_FESTIVALS.put(1224, "平安");
        S_FESTIVALS.put(1225, "圣诞");
    }

    private Lunar lunar;
    private int solarMonth, solarDay;

    /**
     * Only the local calendar day of date counts, not its time.
     */
    public LunarCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        solarMonth = cal.get(Calendar.MONTH) + 1;
        solarDay = cal.get(Calendar.DAY_OF_MONTH);
        lunar = Solar.fromYmd(cal.get(Calendar.YEAR), solarMonth, solarDay).getLunar();
    }

    /**
     * "一" to "十二"; a leap month reads "闰" before it, e.g. "闰六". Callers add "月".
     */
    public String getLunarMonthString() {
        int month = lunar.getMonth();
        // The library gives a leap month as a negative number
        String s = numberString(Math.abs(month));
        return month < 0 ? "闰" + s : s;
    }

    /**
     * "初一" to "初十", "十一" to "十九", "二十", "廿一" to "廿九", "三十".
     */
    public String getLunarDayString() {
        int day = lunar.getDay();
        if (day <= 10) return "初" + NUMBERS[day - 1];
        if (day < 20) return "十" + NUMBERS[day - 11];
        if (day == 20) return "二十";
        if (day < 30) return "廿" + NUMBERS[day - 21];
        return "三十";
    }

    public boolean isLFestival() {
        return getLFestivalName().length() > 0;
    }

    /**
     * Festivals of the ordinary lunar months; the last day of the year is 除夕. "" when none.
     */
    public String getLFestivalName() {
        int month = lunar.getMonth();
        int day = lunar.getDay();
        if (Math.abs(month) == 12 && day >= 29) {
            Lunar next = lunar.next(1);
            if (next.getMonth() == 1 && next.getDay() == 1) return "除夕";
        }
        String name = month > 0 ? L_FESTIVALS.get(month * 100 + day) : null;
        return name == null ? "" : name;
    }

    public boolean isSFestival() {
        return getSFestivalName().length() > 0;
    }

    /**
     * "" when none.
     */
    public String getSFestivalName() {
        String name = S_FESTIVALS.get(solarMonth * 100 + solarDay);
        return name == null ? "" : name;
    }

    /**
     * The solar term that falls on this day, e.g. "冬至", or "" when none.
     */
    public String getTermString() {
        String term = lunar.getJieQi();
        return term == null ? "" : term;
    }

    private static String numberString(int n) {
        return n <= 10 ? NUMBERS[n - 1] : "十" + NUMBERS[n - 11];
    }
}
