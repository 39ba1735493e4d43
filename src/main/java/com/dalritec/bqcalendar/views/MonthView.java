/*
 * Draws one month as a grid of six week rows by seven day columns, each day with an optional
 * second text line, a selection or today circle and a dot for days that have a remind, and reports
 * taps and long presses on days of that month. setLunars and setReminds supply per-cell text and
 * remind data, then setDate fills the 42 reused Item cells from java.util.Calendar, resizes the
 * view to the rows holding days of the month and requests a redraw. Selection is shared through
 * two static Observables across every registered MonthView: picking a cell notifies every
 * registered Item so that only the picked one stays selected, and each Item then asks every
 * registered view to redraw. Views register when attached or made visible and unregister when
 * hidden or detached.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqRemindManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends Button so the stock press and click handling stays in place; the cells are painted
 * entirely in onDraw, and a GestureDetector maps touch coordinates to cells.
 */
public class MonthView extends Button implements Observer, GestureDetector.OnGestureListener {

    /**
     * One grid cell, reused across setDate calls: updateCalendar rewrites every field each time,
     * and onDraw reads them.
     */
    public class Item implements Observer {
        public int year;
        public int month;
        public int day;
        /**
         * Same formula as the keys built in setReminds, year * 10000 + zero-based month * 100 +
         * day, so onDraw can look up this cell's remind directly.
         */
        public int remindKey;
        public String lunar = "";
        public boolean isShow;
        public boolean isToday;
        public boolean isSelected;
        public boolean isShowLunar;
        /**
         * True for Sunday and Saturday, from DAY_OF_WEEK minus one being 0 or 6.
         */
        public boolean isWeekday;
        public boolean isHoliday;

        /**
         * Identity comparison means a selection in any registered view clears isSelected on every
         * other cell of all registered views. Each cell then notifies every registered MonthView,
         * not only its own, so one selection triggers a redraw request per cell per view.
         */
        @Override
        public void update(Observable observable, Object data) {
            isSelected = this == data;
            monthObservable.invalidateMonthView(MonthView.this);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(int year, int month, int day);

        void onItemLongClicked(int year, int month, int day);
    }

    private static class ItemObservable extends Observable {
        public void selectedItem(Item data) {
            // java.util.Observable skips notification unless the changed flag is set first;
            // notifyObservers clears it again.
            setChanged();
            notifyObservers(data);
        }
    }

    private static class MonthObservable extends Observable {
        public void invalidateMonthView(MonthView data) {
            setChanged();
            notifyObservers(data);
        }
    }

    /**
     * Static, so shared by all instances; only views that are attached and visible stay registered
     * through addObservers and deleteObservers.
     */
    private static MonthObservable monthObservable = new MonthObservable();
    private static ItemObservable itemObservable = new ItemObservable();
    private GestureDetector gestureDetector;
    private OnItemClickListener onItemClickListener;
    private int main_month_item_text_color;
    private int main_month_item_text_selected_color;
    private int main_month_item_weekday_text_color;
    private int main_month_item_remind_background_color;
    private int main_month_item_remind_mini_background_color;
    private int main_month_item_remind_selected_background_color;
    private Paint dayPaint;
    private Paint lunarPaint;
    private Paint selectedPaint;
    private Paint todayPaint;
    private Paint remindPaint;
    private Paint remindMiniPaint;
    private int viewHeight;
    private int year;
    private int month;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String[][] lunars;
    /**
     * Presence is all that onDraw uses; the Remind object itself is never read.
     */
    private HashMap<Integer, BqRemindManager.Remind> reminds;

    private Item days[][];

    /**
     * Six rows always suffice: at most six leading days plus 31 days fill 37 of 42 cells.
     */
    private final int ROW = 6;
    private final int COL = 7;

    private float dayTextHeight;
    private float lunarTextHeight;
    private float lunarDayOffset;
    private int dayTextSubHeight;
    private int dayTextPaddingBottom;
    private int lunarTextPaddingTop;

    /**
     * dayDrawY and lunarLunarDrawY are offsets from the cell center, lunarDayDrawY is an offset
     * from the cell top.
     */
    private int dayDrawY;
    private int lunarDayDrawY;
    private int lunarLunarDrawY;

    private int itemWidth;
    private int itemHeight;
    private int circleR;

    private int remindCircleR;
    private int remindCircleMiniR;
    /**
     * Overwritten during drawing with the bottom edge of the day circle, so the value from
     * initControlSize only lasts until the first cell with a remind.
     */
    private float remindCircleDayY;
    private float remindCircleLunarY;

    /**
     * Field initializers run only after the super constructor returns.
     */
    private int themeColor = Utils.getThemeColor();

    public MonthView(Context context) {
        super(context);
        this.init(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Only paints that keep a theme color between draws need updating here; dayPaint and
     * lunarPaint get their colors set on every drawDay call.
     */
    public void notifyColorDataChanged() {
        themeColor = Utils.getThemeColor();
        main_month_item_weekday_text_color = Utils.getThemeColor();
        if (selectedPaint != null)
            selectedPaint.setColor(themeColor);
        if (todayPaint != null)
            todayPaint.setColor(themeColor);

        if (remindMiniPaint != null)
            remindMiniPaint.setColor(themeColor);

        postInvalidate();
    }

    /**
     * The Date's month field is zero-based, so December 31 of year Y gives Y * 10000 + 1100 + 31.
     * Several reminds on one day leave only the last in the list. No redraw is requested, so the
     * change shows on the next setDate or invalidate.
     */
    public void setReminds(LinkedList<BqRemindManager.Remind> reminds) {
        this.reminds.clear();
        if (reminds != null) {
            Calendar calendar = Calendar.getInstance();
            for (BqRemindManager.Remind r : reminds) {
                calendar.setTime(new Date(r.time));
                int key = calendar.get(Calendar.YEAR) * 10000
                        + calendar.get(Calendar.MONTH) * 100
                        + calendar.get(Calendar.DAY_OF_MONTH);
                this.reminds.put(key, r);
            }
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public String[][] getLunars() {
        return lunars;
    }

    /**
     * The array is kept and read by updateCalendar at the same row and column as each cell, so it
     * must be at least 6 by 7, laid out with the same first weekday, and set before setDate.
     */
    public void setLunars(String[][] lunars) {
        this.lunars = lunars;
    }

    /**
     * Month is zero-based, matching Calendar.MONTH. The selected fields only feed updateCalendar;
     * taps never change them.
     */
    public void setDate(int year, int month, int selectedYear, int selectedMonth, int selectedDay) {
        this.year = year;
        this.month = month;
        this.selectedYear = selectedYear;
        this.selectedMonth = selectedMonth;
        this.selectedDay = selectedDay;

        // Taps divide by itemHeight, so touch handling depends on setDate having run.
        itemHeight = this.getResources().getDimensionPixelSize(R.dimen.main_month_item_height);
        // Recomputed because initControlSize ran with itemHeight still 0. With itemHeight 120,
        // dayTextHeight 40 and a 10dp offset of 30px, the baseline is 120 / 2 + 20 - 30 = 50 from
        // the cell top, 10px above center.
        lunarDayDrawY = (int) ((itemHeight + dayTextHeight) / 2f - lunarDayOffset);
        lunarLunarDrawY = (int) (lunarTextHeight + lunarTextPaddingTop);
        dayDrawY = dayTextSubHeight - dayTextPaddingBottom;

        this.updateCalendar();
        this.postInvalidate();
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (tf != getTypeface()) {
            super.setTypeface(tf);
            // The super constructor may set a themed font before init has made the paints; init
            // measures it then.
            if (dayPaint != null) initControlSize();
            postInvalidate();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Derives text heights and the baseline and dot offsets from the current typeface and text
     * sizes; init calls it once the paints exist, and setTypeface again after each change.
     */
    private void initControlSize() {
        dayPaint.setTypeface(getTypeface());
        Paint.FontMetrics dtfm = dayPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up.
        dayTextHeight = (float) Math.ceil(dtfm.descent - dtfm.ascent);
        dayTextSubHeight = (int) (dayTextHeight / 2f);
        dayTextPaddingBottom = com.dalritec.bquick.util.Utils.dp2px(this.getContext(), 5f);

        lunarPaint.setTypeface(getTypeface());
        Paint.FontMetrics ltfm = lunarPaint.getFontMetrics();
        lunarTextHeight = (float) Math.ceil(ltfm.descent - ltfm.ascent);
        lunarTextPaddingTop = com.dalritec.bquick.util.Utils.dp2px(this.getContext(), 1.25f);
        // 5dp plus four times 1.25dp, 10dp in all.
        lunarDayOffset = dayTextPaddingBottom + lunarTextPaddingTop * 4f;
        lunarDayDrawY = (int) ((itemHeight + dayTextHeight) / 2f - lunarDayOffset);
        lunarLunarDrawY = (int) (lunarTextHeight + lunarTextPaddingTop);
        // Half the text height minus 5dp: with a 40px line and 15px of padding the baseline sits
        // 5px below the cell center.
        dayDrawY = dayTextSubHeight - dayTextPaddingBottom;

        remindCircleDayY = dayTextHeight * 2 / 3;
        remindCircleLunarY = lunarLunarDrawY + lunarTextHeight * 2 / 3;
    }

    /**
     * Fills all 42 cells starting from the first day of the week holding day 1 of the month, then
     * sets the layout height to cover just the rows that contain days of the month.
     */
    private void updateCalendar() {
        int calendarShowStyle = Utils.getCalendarShowStyle();
        int weekShowStyle = Utils.getWeekShowStyle();
        boolean isHoliday;
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Only the date fields matter here; the time of day left from getInstance is never read.
        calendar.set(year, month, 1);
        // 0 is Sunday through 6 for Saturday: the number of leading cells before day 1 when weeks
        // start on Sunday.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // 258: weeks start on Monday
        if (weekShowStyle == MonthWeekTitleView.STYLE_FIRST_MONDAY) {
            // Shifts so that Monday is 0 and Sunday is 6: a month starting on Wednesday gives 3
            // leading cells for a Sunday start but (3 + 6) % 7 = 2 for a Monday start.
            w += 6; w %= 7;
        }
        calendar.add(Calendar.DATE, - w); // back to the first day of the week
        int y, m, d;
        boolean haveShow;
        int showRow = 0;
        for (int row = 0; row < ROW; row++) {
            haveShow = false;
            for (int col = 0; col < COL; col++) {
                y = calendar.get(Calendar.YEAR);
                m = calendar.get(Calendar.MONTH);
                d = calendar.get(Calendar.DAY_OF_MONTH);
                w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                // Advanced after reading, so the next cell gets the following day, crossing into
                // the next month where needed.
                calendar.add(Calendar.DATE, 1);
                Item item = days[row][col];
                item.year = y;
                item.month = m;
                item.day = d;
                item.remindKey = item.year * 10000 + item.month * 100 + item.day;
                // With no lunars array the cell keeps the text from the previous update.
                if (lunars != null)
                    item.lunar = lunars[row][col];
                // Leading and trailing days of the neighboring months stay in the grid but are
                // neither drawn nor clickable.
                item.isShow = (y == year && m == month);
                item.isToday = (y == todayYear && m == todayMonth && d == todayDay);
                item.isSelected = (y == selectedYear && m == selectedMonth && d == selectedDay);
                // calendarShowStyle 1 always shows the lunar line. 0 shows it only for non-empty text
                // that has none of the four marker characters, or for today.
                item.isShowLunar = calendarShowStyle == 1
                        || (calendarShowStyle == 0
                        && (!com.dalritec.bquick.util.Utils.isEmpty(item.lunar) && ((!item.lunar.contains("初")
                        && !item.lunar.contains("十")
                        && !item.lunar.contains("廿")
                        && !item.lunar.contains("卅"))
                        || (item.isToday))));
                item.isWeekday = (w == 0 || w == 6);
                // Non-empty text with none of the four marker characters.
                isHoliday = !com.dalritec.bquick.util.Utils.isEmpty(item.lunar)
                        && (!item.lunar.contains("初")
                        && !item.lunar.contains("十")
                        && !item.lunar.contains("廿")
                        && !item.lunar.contains("卅"));
                // Also true when the text contains the other marker character.
                item.isHoliday = isHoliday ||
                        (item.lunar != null && item.lunar.contains("月"));
                if (!haveShow && item.isShow)
                    haveShow = true;
            }
            // Rows holding days of the month are contiguous from row 0, because day 1 always falls
            // in row 0. A 28-day month starting on the first column fills 4 rows; a 31-day month
            // starting in column 6 needs all 6.
            if (haveShow)
                showRow++;
        }
        // init set layout params, so this is not null even before the view is attached.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        viewHeight = itemHeight * showRow;
        lp.height = viewHeight;
        this.setLayoutParams(lp);
    }

    /**
     * Runs from every constructor, after field initializers: builds the cell grid, the remind map
     * and the paints, then measures text with initControlSize.
     */
    private void init(Context context) {
        gestureDetector = new GestureDetector(context, this);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        this.setLayoutParams(lp);
        this.setBackgroundColor(Color.TRANSPARENT);

        days = new Item[ROW][COL];
        for (int i = 0; i < ROW; i++) {
            for (int j = 0; j < COL; j++) {
                days[i][j] = new Item();
            }
        }

        reminds = new HashMap<>();

        main_month_item_text_color = getResources().getColor(R.color.main_month_item_text_color);
        main_month_item_text_selected_color = getResources().getColor(R.color.main_month_item_text_selected_color);
        main_month_item_weekday_text_color = Utils.getThemeColor();

        // Radii of the outer ring and the inner dot drawn concentrically for days with a remind.
        remindCircleR = com.dalritec.bquick.util.Utils.dp2px(this.getContext(), 4f);
        remindCircleMiniR = com.dalritec.bquick.util.Utils.dp2px(this.getContext(), 3f);
        main_month_item_remind_background_color = getResources().getColor(R.color.main_month_item_remind_background_color);
        main_month_item_remind_mini_background_color = getResources().getColor(R.color.main_month_item_remind_mini_background_color);
        main_month_item_remind_selected_background_color = getResources().getColor(R.color.main_month_item_remind_selected_background_color);

        dayPaint = new Paint();
        dayPaint.setAntiAlias(true);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setColor(main_month_item_text_color);
        dayPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_month_item_text));

        todayPaint = new Paint();
        todayPaint.setAntiAlias(true);
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setStrokeWidth(2);
        todayPaint.setColor(themeColor);

        lunarPaint = new Paint();
        lunarPaint.setAntiAlias(true);
        lunarPaint.setTextAlign(Paint.Align.CENTER);
        lunarPaint.setColor(main_month_item_text_selected_color);
        lunarPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.main_month_item_lunar_text));

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(context.getResources().getColor(R.color.main_month_item_text_selected_background_color));

        remindPaint = new Paint();
        remindPaint.setAntiAlias(true);
        remindPaint.setColor(main_month_item_remind_background_color);

        remindMiniPaint = new Paint();
        remindMiniPaint.setAntiAlias(true);
        remindMiniPaint.setColor(main_month_item_remind_mini_background_color);

        initControlSize();
    }

    /**
     * java.util.Observable ignores an observer that is already registered.
     */
    private void addObservers() {
        monthObservable.addObserver(this);
        for (Item[] row : days)
            for (Item item : row)
                itemObservable.addObserver(item);
    }

    private void deleteObservers() {
        monthObservable.deleteObserver(this);
        for (Item[] row : days)
            for (Item item : row)
                itemObservable.deleteObserver(item);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Removing first, then adding, leaves each view and its cells registered exactly once
        // however often visibility changes; hidden views get no selection updates until shown
        // again.
        if (visibility == View.VISIBLE) {
            this.deleteObservers();
            this.addObservers();
        } else
            this.deleteObservers();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.addObservers();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.deleteObservers();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The detector only reports taps and long presses; returning the super result keeps
        // Button's press and click behavior.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // The value is ignored, as onTouchEvent returns the super result rather than the
        // detector's.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Maps the touch point to a cell without the sx offset used by onDraw. With itemWidth 154
        // and itemHeight 120, a tap at x 500, y 250 selects row 2, column 3.
        int r = ((int) motionEvent.getY()) / itemHeight;
        int c = ((int) motionEvent.getX()) / itemWidth;
        if (r >= 0 && r < ROW && c >= 0 && c < COL) {
            Item item = days[r][c];
            if (item.isShow) {
                // The selection is broadcast before the listener runs, so the listener sees every
                // registered view's cells already updated.
                itemObservable.selectedItem(item);
                if (onItemClickListener != null)
                    onItemClickListener.onItemClicked(item.year, item.month, item.day);
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // Same cell mapping and selection broadcast as onSingleTapUp, then reports a long click
        // instead.
        int r = ((int) motionEvent.getY()) / itemHeight;
        int c = ((int) motionEvent.getX()) / itemWidth;
        if (r >= 0 && r < ROW && c >= 0 && c < COL) {
            Item item = days[r][c];
            if (item.isShow) {
                itemObservable.selectedItem(item);
                if (onItemClickListener != null)
                    onItemClickListener.onItemLongClicked(item.year, item.month, item.day);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        postInvalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Integer division leaves up to six spare pixels: width 1080 gives itemWidth 154, sx 1,
        // and with itemHeight 120 a circle radius of 48.
        itemWidth = getWidth() / COL;
        circleR = (int) (Math.min(itemWidth, itemHeight) / 2.5f);

        int sx = (getWidth() - itemWidth * COL) / 2;
        int sy = 0;

        for (int r = 0; r < ROW; r++) {
            for (int c = 0; c < COL; c++) {
                Item item = days[r][c];
                // Cells without a remind get null and draw no dot.
                BqRemindManager.Remind remind = reminds.get(item.remindKey);
                drawDay(canvas, sx + itemWidth * c, sy + itemHeight * r, item, remind);
            }
        }
    }

    /**
     * Three styles: selected draws a filled circle with selected text color, today a stroked ring
     * in the theme color, others plain text in the weekend or holiday color or the normal one.
     * Each then uses a two-line layout when it has second-line text, otherwise a centered day
     * number.
     */
    private void drawDay(Canvas canvas, int x, int y, Item item, BqRemindManager.Remind remind) {
        if (item.isShow) {
            int cx = x + itemWidth / 2;
            int cy = y + itemHeight / 2;
            if (item.isSelected) {
                // dayPaint, lunarPaint and both remind paints are shared by all cells, so each
                // branch sets every color it uses before drawing.
                dayPaint.setColor(main_month_item_text_selected_color);
                canvas.drawCircle(cx, cy, circleR, selectedPaint);

                // A selected cell shows its second line whenever the text is non-empty, regardless
                // of isShowLunar.
                if (!com.dalritec.bquick.util.Utils.isEmpty(item.lunar)) {
                    canvas.drawText("" + item.day, cx, lunarDayDrawY + y, dayPaint);
                    lunarPaint.setColor(main_month_item_text_selected_color);
                    canvas.drawText(item.lunar, cx, lunarLunarDrawY + cy, lunarPaint);

                    if (remind != null) {
                        // With two lines the dot sits on the bottom edge of the selection circle.
                        remindCircleLunarY = cy + circleR;
                        remindPaint.setColor(main_month_item_remind_selected_background_color);
                        remindMiniPaint.setColor(themeColor);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleMiniR, remindMiniPaint);
                    }
                } else {
                    canvas.drawText("" + item.day, cx, dayDrawY + cy, dayPaint);

                    if (remind != null) {
                        remindPaint.setColor(main_month_item_remind_selected_background_color);
                        remindMiniPaint.setColor(themeColor);
                        // With one line the dot sits two thirds of the day text height below the
                        // center.
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleMiniR, remindMiniPaint);
                    }
                }
            } else if (item.isToday) {
                dayPaint.setColor(themeColor);
                // todayPaint is a 2px stroke, so today gets a ring rather than a fill.
                canvas.drawCircle(cx, cy, circleR, todayPaint);

                if (item.isShowLunar && !com.dalritec.bquick.util.Utils.isEmpty(item.lunar)) {
                    canvas.drawText("" + item.day, cx, lunarDayDrawY + y, dayPaint);
                    lunarPaint.setColor(themeColor);
                    canvas.drawText(item.lunar, cx, lunarLunarDrawY + cy, lunarPaint);

                    if (remind != null) {
                        remindCircleLunarY = cy + circleR;
                        remindPaint.setColor(main_month_item_remind_selected_background_color);
                        remindMiniPaint.setColor(themeColor);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleMiniR, remindMiniPaint);
                    }
                } else {
                    canvas.drawText("" + item.day, cx, dayDrawY + cy, dayPaint);

                    if (remind != null) {
                        remindPaint.setColor(main_month_item_remind_selected_background_color);
                        remindMiniPaint.setColor(themeColor);
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleMiniR, remindMiniPaint);
                    }
                }
            } else {
                // Weekend days and holiday-marked days share the theme-based weekday color.
                dayPaint.setColor((item.isWeekday || item.isHoliday) ?
                        main_month_item_weekday_text_color :
                        main_month_item_text_color);
                if (item.isShowLunar && !com.dalritec.bquick.util.Utils.isEmpty(item.lunar)) {
                    canvas.drawText("" + item.day, cx, lunarDayDrawY + y, dayPaint);
                    lunarPaint.setColor((item.isWeekday || item.isHoliday) ?
                            main_month_item_weekday_text_color :
                            main_month_item_text_color);
                    canvas.drawText(item.lunar, cx, lunarLunarDrawY + cy, lunarPaint);

                    if (remind != null) {
                        remindCircleLunarY = cy + circleR;
                        // Unselected, non-today cells use the plain remind colors instead of the
                        // selected and theme colors.
                        remindPaint.setColor(main_month_item_remind_background_color);
                        remindMiniPaint.setColor(main_month_item_remind_mini_background_color);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, remindCircleLunarY, remindCircleMiniR, remindMiniPaint);
                    }
                } else {
                    canvas.drawText("" + item.day, cx, dayDrawY + cy, dayPaint);

                    if (remind != null) {
                        remindPaint.setColor(main_month_item_remind_background_color);
                        remindMiniPaint.setColor(main_month_item_remind_mini_background_color);
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleR, remindPaint);
                        canvas.drawCircle(cx, cy + remindCircleDayY, remindCircleMiniR, remindMiniPaint);
                    }
                }
            }
        }
    }

}
