/*
 * Shows one month as a two-page horizontal pager: a calendar page with the month grid, and an
 * operator page that lists upcoming reminders for that month. setMonthItem fills both pages'
 * titles and the grid from the shared MonthDataHelper and BqRemindManager state. onMeasure and
 * onLayout size the scroller's content to twice the view width, with the calendar on the left half
 * and the operator on the right. Touch callbacks from MonthScrollView snap the pager to one page
 * and record in MonthDataHelper which months are left open on the operator page, so
 * checkMonthPageState can restore that page later.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class MonthPageView extends ViewGroup implements MonthScrollView.OnScrollListener {
    /**
     * Equals the six remind buttons added in init, so the index into reminds in updateReminds
     * never runs past the list.
     */
    protected static final int OperatorShowRemindMaxCount = 6;

    protected MonthScrollView contentScroll;
    protected LinearLayout scrollContent;
    protected RelativeLayout calendar, operator;
    protected MonthView monthView;
    protected TextView title, subTitle;
    protected TextView operTitle, operSubTitle;
    protected TextView remindTip;
    protected List<Button> reminds = new LinkedList<>();
    /**
     * The two widths are written only in onLayout and stay 0 before the first layout; the scroll
     * handlers use them as the snap targets.
     */
    protected int contentScrollWidth, scrollContentWidth, monthViewPaddingBottom;
    protected MonthWeekTitleView weekTitleView;
    protected MonthDataHelper.MonthItem monthItem;

    public MonthPageView(Context context) {
        super(context);

        init();
    }

    public MonthPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MonthPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    protected void init() {
        // Builds contentScroll > scrollContent (horizontal) > calendar and operator, then looks up
        // child views by id inside each inflated page.
        contentScroll = new MonthScrollView(getContext());
        contentScroll.setOnScrollListener(this);
        addView(contentScroll);

        scrollContent = new LinearLayout(getContext());
        scrollContent.setOrientation(LinearLayout.HORIZONTAL);
        contentScroll.addView(scrollContent);

        calendar = new RelativeLayout(getContext());
        scrollContent.addView(calendar);
        calendar.addView(LayoutInflater.from(getContext()).inflate(R.layout.view_main_month_content_calendar, null));

        operator = new RelativeLayout(getContext());
        scrollContent.addView(operator);
        operator.addView(LayoutInflater.from(getContext()).inflate(R.layout.view_main_month_content_operator, null));

        monthView = (MonthView) calendar.findViewById(R.id.items);
        title = (TextView) calendar.findViewById(R.id.title);
        subTitle = (TextView) calendar.findViewById(R.id.sub_title);
        weekTitleView = (MonthWeekTitleView) calendar.findViewById(R.id.week);

        operTitle = (TextView) operator.findViewById(R.id.oper_title);
        operSubTitle = (TextView) operator.findViewById(R.id.oper_sub_title);
        remindTip = (TextView) operator.findViewById(R.id.remind_tip);

        // The order matters: the i-th upcoming reminder is written to the i-th button.
        reminds.add((Button) operator.findViewById(R.id.remind_1));
        reminds.add((Button) operator.findViewById(R.id.remind_2));
        reminds.add((Button) operator.findViewById(R.id.remind_3));
        reminds.add((Button) operator.findViewById(R.id.remind_4));
        reminds.add((Button) operator.findViewById(R.id.remind_5));
        reminds.add((Button) operator.findViewById(R.id.remind_6));

        // Extra space reserved under the month grid when onMeasure sums the content height.
        monthViewPaddingBottom = Utils.dp2px(getContext(), 48f);
    }

    public void setMonthItem(MonthDataHelper.MonthItem monthItem) {
        // A null item only clears the field; the titles and grid keep whatever the previous month
        // showed.
        this.monthItem = monthItem;

        if (monthItem != null) {
            int year = this.monthItem.getYear();
            // getMonth is zero-based here, so index 2 shows as "03" and index 11 as "12".
            int month = this.monthItem.getMonth() + 1;

            String yearString = String.format("%d", year);
            String monthString = String.format(month < 10 ? "0%d" : "%d", month);

            title.setText(monthString);
            title.setTextColor(com.dalritec.bqcalendar.utils.Utils.getThemeColor());
            subTitle.setText(yearString);
            subTitle.setTextColor(com.dalritec.bqcalendar.utils.Utils.getThemeColor());
            weekTitleView.notifyColorDataChanged();

            operTitle.setText(monthString);
            operTitle.setTextColor(com.dalritec.bqcalendar.utils.Utils.getThemeColor());
            operSubTitle.setText(yearString);
            operSubTitle.setTextColor(com.dalritec.bqcalendar.utils.Utils.getThemeColor());

            monthView.setOnItemClickListener(MonthDataHelper.getItemClickListener());
            // The grid's current lunar data is passed in so the helper can update it for this
            // month rather than start from nothing.
            monthView.setLunars(MonthDataHelper.updateItemLunarFromFile(
                    this.monthItem, monthView.getLunars()));
            monthView.setDate(this.monthItem.getYear(), this.monthItem.getMonth(),
                    MonthDataHelper.getSelectedYear(),
                    MonthDataHelper.getSelectedMonth(),
                    MonthDataHelper.getSelectedDay());
            monthView.setReminds(BqRemindManager.getInstance().getReminds(
                    this.monthItem.getYear(), this.monthItem.getMonth()));
            monthView.notifyColorDataChanged();
        }
    }

    public void notifyThemeColorChanged(int color) {
        // Only the four text titles take the colour directly; the week header and grid are told to
        // reload their colours themselves.
        title.setTextColor(color);
        subTitle.setTextColor(color);
        operTitle.setTextColor(color);
        operSubTitle.setTextColor(color);
        weekTitleView.notifyColorDataChanged();
        monthView.notifyColorDataChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Content height is summed from 0: since API 23 a list's UNSPECIFIED spec carries the
        // list's own height as its size.
        int height = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        int childWidthMeasureSpec, childHeightMeasureSpec;
        MarginLayoutParams lp;
        lp = (MarginLayoutParams) title.getLayoutParams();
        // Only the title and week header are measured from their layout params; the grid adds its
        // own reported height, so the page height is title + week + grid + 48dp unless the parent
        // gives an exact height.
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
        childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
        title.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        height += title.getMeasuredHeight();

        lp = (MarginLayoutParams) weekTitleView.getLayoutParams();
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
        childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
        weekTitleView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        height += weekTitleView.getMeasuredHeight();

        height += monthView.getViewHeight();
        height += monthViewPaddingBottom;

        if (mode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());

        contentScroll.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // scrollContent gets twice the width so the scroller can hold both pages side by side,
        // e.g. width 1080 gives 2160 with the operator page starting at x 1080.
        scrollContent.measure(
                MeasureSpec.makeMeasureSpec(2 * width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        calendar.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        operator.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // These widths are stored for the touch handlers and checkMonthPageState, which scroll to
        // 0 or to scrollContentWidth.
        contentScrollWidth = getMeasuredWidth();
        scrollContentWidth = 2 * getMeasuredWidth();
        int mh = getMeasuredHeight();
        contentScroll.layout(0, 0, contentScrollWidth, mh);
        scrollContent.layout(0, 0, scrollContentWidth, mh);
        calendar.layout(0, 0, contentScrollWidth, mh);
        operator.layout(contentScrollWidth, 0, scrollContentWidth, mh);
    }

    // OnScrollListener
    @Override
    public void onScroll(int l, int t) {
    }

    @Override
    public void onScrollTouchStart(int x, int y) {
        // Fired on the first scroll of a drag, so the operator page is filled before it slides
        // into view; updateReminds needs a month, hence the null check.
        if (monthItem != null) updateReminds();
    }

    @Override
    public void onScrollTouchUp(final int x, final int y, int orientation) {
        // -1 is a leftward swipe or fling, which reveals the operator page on the right; 1 returns
        // to the calendar.
        if (orientation == -1) {
            // Posted because the touch listener runs before the scroll view's own handling of the
            // same up event; the snap then runs after that handling rather than being replaced by
            // it.
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    contentScroll.smoothScrollTo(scrollContentWidth, 0);
                }
            });
            if (monthItem != null) MonthDataHelper.putMonthPageState(
                    monthItem.getYear(), monthItem.getMonth());
        } else if (orientation == 1) {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    contentScroll.smoothScrollTo(0, 0);
                }
            });
            if (monthItem != null) MonthDataHelper.removeMonthPageState(
                    monthItem.getYear(), monthItem.getMonth());
        } else {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    // With no direction the page nearer the scroll offset wins: here x is the
                    // scroll offset, so with a width of 1080 an offset of 600 passes 540 and opens
                    // the operator page, while 400 returns to the calendar.
                    contentScroll.smoothScrollTo((x > contentScrollWidth / 2) ? scrollContentWidth : 0, 0);
                }
            });
            // The stored page state follows the same half-width rule as the snap, so a restored
            // page matches what the user left.
            if (monthItem != null) {
                if (x > contentScrollWidth / 2) {
                    MonthDataHelper.putMonthPageState(monthItem.getYear(), monthItem.getMonth());
                } else {
                    MonthDataHelper.removeMonthPageState(monthItem.getYear(), monthItem.getMonth());
                }
            }
        }
    }

    @Override
    public boolean onGestureDown(MotionEvent e) {
        // Each gesture hook returns false, so MonthScrollView's gesture callbacks report the
        // events as unhandled.
        return false;
    }

    @Override
    public void onGestureShowPress(MotionEvent e) {
    }

    @Override
    public boolean onGestureSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onGestureScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onGestureLongPress(MotionEvent e) {
    }

    @Override
    public boolean onGestureFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Restores the page recorded for this month without animation. usePost defers the jump to a
     * later turn of the message loop, which helps when scrollContentWidth is still 0 because
     * onLayout has not run yet.
     */
    public void checkMonthPageState(boolean usePost) {
        if (monthItem != null) {
            if (MonthDataHelper.isMonthPageState(monthItem.getYear(), monthItem.getMonth())) {
                // The operator list is filled before it is shown; the calendar branch leaves the
                // buttons as they were.
                tryUpdateReminds();
                if (usePost) {
                    contentScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            contentScroll.scrollTo(scrollContentWidth, 0);
                        }
                    });
                } else {
                    contentScroll.scrollTo(scrollContentWidth, 0);
                }
            } else {
                if (usePost) {
                    contentScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            contentScroll.scrollTo(0, 0);
                        }
                    });
                } else {
                    contentScroll.scrollTo(0, 0);
                }
            }
        }
    }

    public void updateNote() {
        // Reloads this month's entry from the helper's list by position, then rebuilds the grid
        // and the reminder list from it.
        MonthDataHelper.MonthItem item = MonthDataHelper.getMonthData().get(
                MonthDataHelper.getPosition(this.monthItem));
        setMonthItem(item);
        updateReminds();
    }

    /**
     * Clears the list, then refills it only for months recorded as open on the operator page;
     * unlike updateReminds it is safe to call with no month set.
     */
    public void tryUpdateReminds() {
        for (TextView view : reminds) {
            view.setVisibility(GONE);
        }
        remindTip.setText(R.string.month_page_operator_empty_tip);
        if (monthItem != null && MonthDataHelper.isMonthPageState(monthItem.getYear(),
                monthItem.getMonth())) {
            updateReminds();
        }
    }

    /**
     * Requires monthItem to be set; onScrollTouchStart and tryUpdateReminds both check this before
     * calling.
     */
    public void updateReminds() {
        for (TextView view : reminds) {
            view.setVisibility(GONE);
        }

        remindTip.setText(R.string.month_page_operator_empty_tip);
        List<BqRemindManager.Remind> rs = new LinkedList<>();
        for (BqRemindManager.Remind r : BqRemindManager.getInstance().getReminds(monthItem.getYear(), monthItem.getMonth())) {
            // Keeps remindable reminders whose time is still ahead of now, in the order the
            // manager returns them, and stops at the first six.
            if (r.remindable && r.time > System.currentTimeMillis()) {
                rs.add(r);
                if (rs.size() >= OperatorShowRemindMaxCount) break;
            }
        }

        if (rs.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd日 HH:mm");
            // The tip shows how many reminders were found, from 1 to 6; buttons past that count
            // stay hidden.
            remindTip.setText(String.format("最近 %d 条行程计划", rs.size()));
            for (int i = 0; i < rs.size(); i++) {
                BqRemindManager.Remind r = rs.get(i);
                Button tv = reminds.get(i);
                // The text is parsed as HTML, which is why &nbsp is used for spacing.
                String text = (i + 1) + ". &nbsp " + sdf.format(new Date(r.time)) + " &nbsp&nbsp " + r.title;
                tv.setVisibility(VISIBLE);
                tv.setText(Html.fromHtml(text));
            }
        } else {
            remindTip.setText(R.string.month_page_operator_empty_tip);
        }
    }
}
