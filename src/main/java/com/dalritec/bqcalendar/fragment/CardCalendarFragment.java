/*
 * Shows the calendar as a stack of month cards in a CardMonthListScrollView. It starts at the
 * "ShowPosition" argument or, when that is -1 or absent, at today. The card view reports each
 * month it settles on through onUpdateMonthCard, which is passed on as onDateChanged. Theme color
 * changes repaint both the root and the cards.
 */
package com.dalritec.bqcalendar.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.CardMonthListScrollView;
import com.umeng.analytics.MobclickAgent;

public class CardCalendarFragment extends CalendarFragment
        implements CardMonthListScrollView.OnUpdateMonthCardListener {
    private View root;
    private CardMonthListScrollView listScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_card, container, false);
        root = v.findViewById(R.id.root);
        root.setBackgroundColor(Utils.getThemeColor());
        listScroll = (CardMonthListScrollView) v.findViewById(R.id.list);
        listScroll.setOnUpdateMonthCardListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MobclickAgent.onEvent(getActivity(), "main_show_card");
        // The fragment must be created with an arguments bundle; a missing key reads as -1 and
        // shows today.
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
        // Cards are rebuilt only when MonthDataHelper.onResume reports true, and then at the month
        // already on screen rather than at today.
        if (MonthDataHelper.onResume()) {
            MonthDataHelper.MonthItem monthItem = getFirstVisibleItem();
            if (monthItem != null) {
                int position = MonthDataHelper.getPosition(monthItem.getYear(), monthItem.getMonth());
                listScroll.updateMonthCard(position, true);
                listScroll.checkMonthPageState(false);
            }
        }
    }

    @Override
    public void onActionBarBackgroundChanged(int color) {
        root.setBackgroundColor(color);
        listScroll.notifyThemeColorChanged(color);
    }

    @Override
    public void onUpdateNote() {
        listScroll.updateNote();
    }

    @Override
    public boolean onSelectDate(int year, int month) {
        // The dialog's month is one-based, so one is subtracted before the lookup.
        int position = MonthDataHelper.getPosition(year, month - 1);
        listScroll.updateMonthCard(position, true);
        listScroll.checkMonthPageState(false);
        // True only when the chosen month sits at the current month's index.
        return position == MonthDataHelper.getNowIndex();
    }

    @Override
    public void scrollToToday() {
        listScroll.initMonthCardLayout();
    }

    @Override
    public void scrollToPosition(int position) {
        listScroll.updateMonthCard(position, true);
        listScroll.checkMonthPageState(true);
    }

    @Override
    public MonthDataHelper.MonthItem getFirstVisibleItem() {
        return listScroll.getCurrentMonthItem();
    }

    @Override
    public void onUpdateMonthCard(int year, int month) {
        // The card view's month is already zero-based, so no adjustment is made here.
        int position = MonthDataHelper.getPosition(year, month);
        if (onActionListener != null) onActionListener.onDateChanged(year, month, position == MonthDataHelper.getNowIndex());
    }
}
