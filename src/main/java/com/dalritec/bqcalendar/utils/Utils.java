/*
 * Static helpers for the calendar app: a checkbox-style drawable drawn in code, settings kept in
 * SharedPreferences, and Chinese labels for weekdays and nearby days. Each setting lives in its
 * own preferences file named like its key. Getters fall back to a default when the value is absent
 * or the lookup throws, and setters save asynchronously with apply.
 */
package com.dalritec.bqcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;

import java.util.Calendar;

public class Utils {
    private Utils() {}

    public static Drawable getRemindSwitchButtonDrawable(Context context) {
        return getRemindSwitchButtonDrawable(context, getThemeColor());
    }

    public static Drawable getRemindSwitchButtonDrawable(Context context, int color) {
        StateListDrawable drawable = new StateListDrawable();

        Paint rRectPaint = new Paint();
        rRectPaint.setAntiAlias(true);
        rRectPaint.setColor(color);
        rRectPaint.setStyle(Paint.Style.STROKE);
        rRectPaint.setStrokeWidth(2);

        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(color);

        // Sizes scale with screen density. At 1 dp per pixel the bitmaps are 30x30, the outline
        // spans (6, 7.5) to (21, 22.5), and the checked fill spans (9, 10.5) to (18, 19.5), 3 px
        // inside the outline.
        int width = com.dalritec.bquick.util.Utils.dp2px(context, 30);
        drawable.setBounds(0, 0, width, width);
        int padding = com.dalritec.bquick.util.Utils.dp2px(context, 3);
        RectF rectF = new RectF(padding * 2, padding * 2.5f, width - padding * 3, width - padding * 2.5f);

        Bitmap noneBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Bitmap checkedBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

        Canvas noneCanvas = new Canvas(noneBitmap);
        Canvas checkedCanvas = new Canvas(checkedBitmap);

        // Both states share the 2 px outline with a corner radius of padding; only the checked
        // state adds the solid square.
        noneCanvas.drawRoundRect(rectF, padding, padding, rRectPaint);
        checkedCanvas.drawRoundRect(rectF, padding, padding, rRectPaint);
        checkedCanvas.drawRect(padding * 3, padding * 3.5f, width - padding * 4, width - padding * 3.5f, rectPaint);

        Drawable noneDrawable = new BitmapDrawable(context.getResources(), noneBitmap);
        Drawable checkedDrawable = new BitmapDrawable(context.getResources(), checkedBitmap);

        // A negative attribute means the state must be absent. Only enabled states are listed, one
        // entry for unchecked and one for checked.
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, noneDrawable);
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedDrawable);

        return drawable;
    }

    // Returns true only the first time it is called
    public static boolean checkShowGuide() {
        boolean needShow = false;
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("ShowGuide", Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install shows the guide. It is stored as false
        // before returning, and apply writes it in the background.
        boolean firstTime = sp.getBoolean("ShowGuide", true);
        if (firstTime) {
            sp.edit().putBoolean("ShowGuide", false).apply();
            needShow = true;
        }
        return needShow;
    }

    public static int getThemeColor() {
        // Returned when nothing was saved or when reading preferences throws.
        int defVal = 0xffdf5948;
        try {
            defVal = SrlApplication.getMe().getSharedPreferences("ThemeColor", Context.MODE_PRIVATE).getInt("ThemeColor", 0xffdf5948);
        } catch (Exception e) {
        }
        return defVal;
    }

    public static void setThemeColor(int color) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("ThemeColor", Context.MODE_PRIVATE);
        sp.edit().putInt("ThemeColor", color).apply();
    }

    public static int getCustomColor() {
        int defVal = 0xffe76243;
        try {
            defVal = SrlApplication.getMe().getSharedPreferences("CustomColor", Context.MODE_PRIVATE).getInt("CustomColor", 0xffe76243);
        } catch (Exception e) {
        }
        return defVal;
    }

    public static void setCustomColor(int color) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("CustomColor", Context.MODE_PRIVATE);
        sp.edit().putInt("CustomColor", color).apply();
    }

    public static int getCalendarShowStyle() {
        int defVal = 0x01;
        try {
            defVal = SrlApplication.getMe().getSharedPreferences("CalendarShowStyle", Context.MODE_PRIVATE).getInt("CalendarShowStyle", 0x01);
        } catch (Exception e) {
        }
        return defVal;
    }

    public static void setCalendarShowStyle(int style) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("CalendarShowStyle", Context.MODE_PRIVATE);
        sp.edit().putInt("CalendarShowStyle", style).apply();
    }

    // 257: week starts on Sunday
    public static int getWeekShowStyle() {
        int defVal = MonthWeekTitleView.STYLE_FIRST_SUNDAY;
        try {
            defVal = SrlApplication.getMe().getSharedPreferences("WeekShowStyle", Context.MODE_PRIVATE).getInt("WeekShowStyle", MonthWeekTitleView.STYLE_FIRST_SUNDAY);
        } catch (Exception e) {
        }
        return defVal;
    }

    public static void setWeekShowStyle(int style) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("WeekShowStyle", Context.MODE_PRIVATE);
        sp.edit().putInt("WeekShowStyle", style).apply();
    }

    public static CalendarFragment.Style getCalendarMonthStyle() {
        // Starts at CARD; a stored id matching neither FLOW nor CARD, or a failed read, also
        // yields CARD.
        CalendarFragment.Style style = CalendarFragment.Style.CARD;
        try {
            SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("CalendarMonthStyle", Context.MODE_PRIVATE);
            int sId = sp.getInt("CalendarMonthStyle", CalendarFragment.Style.CARD.getId());
            if (sId == CalendarFragment.Style.FLOW.getId()) {
                style = CalendarFragment.Style.FLOW;
            } else if (sId == CalendarFragment.Style.CARD.getId()) {
                style = CalendarFragment.Style.CARD;
            }
        } catch (Exception e) {
        }
        return style;
    }

    public static void setCalendarMonthStyle(CalendarFragment.Style style) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("CalendarMonthStyle", Context.MODE_PRIVATE);
        sp.edit().putInt("CalendarMonthStyle", style.getId()).apply();
    }

    // The image cache key of the month's card head; "" when none is kept
    public static String getCardHeadImage(int year, int month) {
        String defVal = "";
        try {
            // The key joins year and month: year 2024, month 2 reads "CardHeadImage2024_2", and
            // setCardHeadImage writes the same key.
            defVal = SrlApplication.getMe().getSharedPreferences("CardHeadImage", Context.MODE_PRIVATE).getString("CardHeadImage" + year + "_" + month, "");
        } catch (Exception e) {
        }
        return defVal;
    }

    public static void setCardHeadImage(int year, int month, String img) {
        SharedPreferences sp = SrlApplication.getMe().getSharedPreferences("CardHeadImage", Context.MODE_PRIVATE);
        sp.edit().putString("CardHeadImage" + year + "_" + month, img).apply();
    }

    /**
     * Index 0 is Sunday and 6 is Saturday, unlike Calendar.DAY_OF_WEEK, which gives Sunday as 1.
     * Any other value returns "".
     */
    public static String getWeekString(int week) {
        if (week == 0) {
            return "周日";
        } else if (week == 1) {
            return "周一";
        } else if (week == 2) {
            return "周二";
        } else if (week == 3) {
            return "周三";
        } else if (week == 4) {
            return "周四";
        } else if (week == 5) {
            return "周五";
        } else if (week == 6) {
            return "周六";
        } else {
            return "";
        }
    }

    public static String getDayString(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        // Both times are cut to midnight, so the same day compares as exactly 0.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar dat = Calendar.getInstance();
        dat.set(year, month, day, 0, 0, 0);
        // Calendar.set leaves the current milliseconds in place, so they are zeroed too; otherwise
        // sub would be off by up to 999 ms and match no label.
        dat.set(Calendar.MILLISECOND, 0);
        long sub = dat.getTimeInMillis() - now.getTimeInMillis();

        String res;
        // A day is 86,400,000 ms, and the largest product here, 172,800,000, still fits in an int.
        // A date two days ahead gives exactly that and gets the last named label.
        if (sub == -2 * 24 * 60 * 60 * 1000) {
            res = "前天";
        } else if (sub == -1 * 24 * 60 * 60 * 1000) {
            res = "昨天";
        } else if (sub == 0) {
            res = "今天";
        } else if (sub == 1 * 24 * 60 * 60 * 1000) {
            res = "明天";
        } else if (sub == 2 * 24 * 60 * 60 * 1000) {
            res = "后天";
        } else {
            // Any other day prints with a 1-based month, so 2024, 2, 5 gives "2024.3.5".
            res = String.format("%d.%d.%d", year, month + 1, day);
        }
        return res;
    }
}
