/*
 * Lets the user pick a day from a list of months in the adapter's select-date layout, opened at
 * the current month. Any tap or long tap stores the day as MonthDataHelper's selected date, passes
 * it to the optional listener and then finishes the host activity.
 */
package com.dalritec.bqcalendar.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.adapter.FlowMonthPageAdapter;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bquick.view.BqListView;

public class SelectDateFragment extends Fragment
        implements MonthView.OnItemClickListener {
    private BqListView listView;
    private FlowMonthPageAdapter adapter;
    private MonthView.OnItemClickListener onItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_date, container, false);
        listView = (BqListView) v.findViewById(R.id.result_list);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new FlowMonthPageAdapter(getActivity(), true);
        listView.setAdapter(adapter);
        // Stops any fling and jumps to today's month before the view is returned.
        listView.smoothScrollBy(0, 0);
        listView.requestFocusFromTouch();
        listView.setSelection(MonthDataHelper.getNowIndex());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clicks from the shared helper reach this fragment only while it is started.
        MonthDataHelper.addOnItemClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MonthDataHelper.removeOnItemClickListener(this);
    }

    @Override
    public void onItemClicked(int year, int month, int day) {
        MonthDataHelper.setSelectedDate(year, month, day);
        if (onItemClickListener != null) onItemClickListener.onItemClicked(year, month, day);
        // The listener runs before the host activity finishes; the null check covers a fragment
        // that is no longer attached.
        if (getActivity() != null) getActivity().finish();
    }

    @Override
    public void onItemLongClicked(int year, int month, int day) {
        MonthDataHelper.setSelectedDate(year, month, day);
        if (onItemClickListener != null) onItemClickListener.onItemLongClicked(year, month, day);
        if (getActivity() != null) getActivity().finish();
    }

    public void setOnItemClickListener(MonthView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public FlowMonthPageAdapter getAdapter() {
        return adapter;
    }

    /**
     * The loop always breaks on its first pass, so this returns the index of the top visible
     * month, or today's month when no row is visible.
     */
    public int checkShowPosition() {
        int res = -1;
        int fPos = listView.getFirstVisiblePosition(), lPos = listView.getLastVisiblePosition();
        for (int i = fPos; i <= lPos; i ++) {
            MonthDataHelper.MonthItem monthItem = adapter.getItem(i);
            if (res == -1) {
                res = MonthDataHelper.getPosition(monthItem.getYear(), monthItem.getMonth());
                break;
            }
        }
        if (res == -1) res = MonthDataHelper.getNowIndex();
        return res;
    }

    public void setSelection(int selection) {
        listView.setSelection(selection);
    }
}
