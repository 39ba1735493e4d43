/*
 * Shows the calendar as a vertical list of month pages from FlowMonthPageAdapter.
 * firstVisiblePosition caches the top month's index for getFirstVisibleItem. checkShowTitle
 * refreshes it when scrolling stops or data reloads on resume, and it is set directly whenever a
 * scroll is requested. checkShowTitle also tells the listener which month is at the top and
 * whether the current month is visible.
 */
package com.dalritec.bqcalendar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.adapter.FlowMonthPageAdapter;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bquick.view.BqListView;
import com.umeng.analytics.MobclickAgent;

public class FlowCalendarFragment extends CalendarFragment
        implements AbsListView.OnScrollListener {
    private BqListView listView;
    private FlowMonthPageAdapter adapter;
    private int firstVisiblePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_flow, container, false);
        listView = (BqListView) v.findViewById(R.id.list);
        listView.setOnScrollListener(this);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new FlowMonthPageAdapter(getActivity());
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MobclickAgent.onEvent(getActivity(), "main_show_flow");
        int showPosition = getArguments().getInt("ShowPosition", -1);
        if (showPosition == -1) {
            scrollToToday();
        } else {
            scrollToPosition(showPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MonthDataHelper.onResume()) {
            adapter.notifyDataSetChanged();
            firstVisiblePosition = checkShowTitle();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a settled list is checked, so the listener is not called for every scroll frame.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            firstVisiblePosition = checkShowTitle();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onActionBarBackgroundChanged(int color) {
        // Theme changes and note changes are both handled by rebinding every visible row.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateNote() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSelectDate(int year, int month) {
        int position = MonthDataHelper.getPosition(year, month - 1);
        listView.requestFocusFromTouch();
        // A zero-distance smoothScrollBy stops any fling in progress, which would otherwise move
        // the list off the new selection.
        listView.smoothScrollBy(0, 0);
        listView.setSelection(position);
        firstVisiblePosition = position;
        boolean showCurrent = false;
        // Checks the chosen row and the one after it, skipping indices outside the list: for
        // position 5, rows 5 and 6 are compared with the current month.
        for (int i = firstVisiblePosition; i < firstVisiblePosition + 2; i ++) {
            if (i >= 0 && i < adapter.getCount()) {
                MonthDataHelper.MonthItem monthItem = adapter.getItem(i);
                if (monthItem.getYear() == MonthDataHelper.getCurYear() && monthItem.getMonth() == MonthDataHelper.getCurMonth()) {
                    showCurrent = true;
                    break;
                }
            }
        }
        return showCurrent;
    }

    @Override
    public void scrollToToday() {
        listView.requestFocusFromTouch();
        listView.smoothScrollBy(0, 0);
        // setSelection is posted to run after pending layout, but firstVisiblePosition is set at
        // once, so getFirstVisibleItem already returns the target month.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(MonthDataHelper.getNowIndex());
            }
        });
        firstVisiblePosition = MonthDataHelper.getNowIndex();
    }

    @Override
    public void scrollToPosition(final int position) {
        listView.requestFocusFromTouch();
        listView.smoothScrollBy(0, 0);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
        firstVisiblePosition = position;
    }

    @Override
    public MonthDataHelper.MonthItem getFirstVisibleItem() {
        return adapter.getItem(firstVisiblePosition);
    }

    /**
     * Walks the visible rows from the top. The first row sets the reported year, the month and the
     * returned index, and the walk stops at the first row holding the current month. For visible
     * rows 3 to 5 with the current month in row 4, row 3's month is reported with showCurrent true
     * and the walk ends at row 4.
     */
    private int checkShowTitle() {
        int res = -1;
        int year = 0, month = 0, fPos = listView.getFirstVisiblePosition(), lPos = listView.getLastVisiblePosition();
        boolean showCurrent = false;
        for (int i = fPos; i <= lPos; i ++) {
            MonthDataHelper.MonthItem monthItem = adapter.getItem(i);
            if (res == -1) {
                year = monthItem.getYear();
                month = monthItem.getMonth();
                res = MonthDataHelper.getPosition(year, month);
            }
            if (monthItem.getYear() == MonthDataHelper.getCurYear() && monthItem.getMonth() == MonthDataHelper.getCurMonth()) {
                showCurrent = true;
                break;
            }
        }

        if (onActionListener != null) onActionListener.onDateChanged(year, month, showCurrent);
        // With no visible rows the loop never runs, and the index falls back to today's month.
        if (res == -1) res = MonthDataHelper.getNowIndex();
        return res;
    }
}
