/*
 * Base for the month calendar screens. From onCreate to onDestroy it listens for note-added,
 * note-deleted and reminder broadcasts and answers each one with onUpdateNote. Between onStart and
 * onStop it receives day clicks from MonthDataHelper. A tap on the already selected day opens its
 * detail screen, and a tap elsewhere only selects it. A long tap selects the day and opens the
 * new-note dialog. Subclasses supply scrolling, the visible month and redraws, and report the
 * shown month through OnActionListener.
 */
package com.dalritec.bqcalendar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dalritec.bqcalendar.ItemDetailActivity;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bquick.BqApplication;
import com.dalritec.remind.NewNoteDialog;
import com.dalritec.remind.SelectDateDialog;

public abstract class CalendarFragment extends Fragment
        implements MonthView.OnItemClickListener,
        SelectDateDialog.OnCompleteListener {

    /**
     * Pairs each calendar layout with a numeric id, a string flag and the fragment subclass that
     * shows it.
     */
    public enum Style {
        FLOW(1, "FlowCalendar", FlowCalendarFragment.class),
        CARD(2, "CardCalendar", CardCalendarFragment.class);

        private int id = 0;
        private String flag = "";
        private Class<? extends CalendarFragment> cls = null;

        Style(int id, String flag, Class<? extends CalendarFragment> cls) {
            this.id = id;
            this.flag = flag;
            this.cls = cls;
        }

        public int getId() {
            return id;
        }

        public String getFlag() {
            return flag;
        }

        public Class<? extends CalendarFragment> getCls() {
            return cls;
        }
    }

    public interface OnActionListener {
        /**
         * month is zero-based; showCurrent tells whether the current month is on screen.
         */
        void onDateChanged(int year, int month, boolean showCurrent);
    }

    protected UpdateNoteReceiver updateNoteReceiver;
    protected OnActionListener onActionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateNoteReceiver = new UpdateNoteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BqRemindManager.APPEND_NOTE_BROADCAST");
        filter.addAction("BqRemindManager.DELETED_NOTE_BROADCAST");
        filter.addAction(BqApplication.getMe().getRemindReceiverAction());
        // Registered here and removed in onDestroy, and the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(updateNoteReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a started fragment reacts to clicks from the shared helper, so a stopped one
        // ignores them.
        MonthDataHelper.addOnItemClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MonthDataHelper.removeOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateNoteReceiver);
    }

    protected class UpdateNoteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateNote();
        }
    }

    @Override
    public void onSelectDateCompleted(int year, int month) {
        // The dialog's month is one-based, since it is preset with getMonth() + 1. Subclasses
        // subtract one before looking up positions; the listener gets it zero-based, as from
        // scrolling.
        boolean showCurrent = onSelectDate(year, month);
        if (onActionListener != null) onActionListener.onDateChanged(year, month - 1, showCurrent);
    }

    @Override
    public void onItemClicked(int year, int month, int day) {
        // The first tap on a day selects it, and a second tap on the same day opens its details.
        if (year == MonthDataHelper.getSelectedYear() &&
                month == MonthDataHelper.getSelectedMonth() &&
                day == MonthDataHelper.getSelectedDay()) {
            toItemDetail(year, month, day);
        } else {
            MonthDataHelper.setSelectedDate(year, month, day);
        }
    }

    @Override
    public void onItemLongClicked(int year, int month, int day) {
        MonthDataHelper.setSelectedDate(year, month, day);
        toNewNoteDialog(year, month, day);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void showSelectDateDialog() {
        MonthDataHelper.MonthItem monthItem = getFirstVisibleItem();
        if (monthItem != null) {
            // The year count includes both ends: an end year two past the start gives 3 years.
            SelectDateDialog dlg = new SelectDateDialog(getActivity(), MonthDataHelper.getStartYear(), MonthDataHelper.getEndYear() - MonthDataHelper.getStartYear() + 1, this);
            dlg.setSelectDate(monthItem.getYear(), monthItem.getMonth() + 1);
            dlg.show();
        } else {
            Toast.makeText(getActivity(), "暂不支持", Toast.LENGTH_SHORT).show();
        }
    }

    public abstract void onActionBarBackgroundChanged(int color);

    public abstract void onUpdateNote();

    /**
     * Receives a one-based month, scrolls to it and returns whether the current month is now
     * shown.
     */
    public abstract boolean onSelectDate(int year, int month);

    public abstract void scrollToToday();

    public abstract void scrollToPosition(int position);

    /**
     * May return null, in which case showSelectDateDialog shows a short toast instead of the
     * dialog.
     */
    public abstract MonthDataHelper.MonthItem getFirstVisibleItem();

    protected void toItemDetail(int year, int month, int day) {
        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        startActivity(intent);
    }

    protected void toNewNoteDialog(int year, int month, int day) {
        NewNoteDialog dialog = new NewNoteDialog(getActivity(), year, month, day, false);
        dialog.show();
    }
}
