package com.dalritec.bqcalendar;

import android.view.View;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.utils.ActionBarColorReceiver;
import com.dalritec.bqcalendar.utils.MonthStyleReceiver;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqActivity;

/**
 * Base of every screen: the action bar in the theme colour, repainted on ActionBarColorReceiver's
 * broadcast, and month-style changes passed on to onUpdateMonthStyle.
 */
public class RootActivity extends BqActivity {
    private ActionBarColorReceiver actionBarColorReceiver;
    private MonthStyleReceiver monthStyleReceiver;

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        actionBar.setBackgroundColor(Utils.getThemeColor());
        if (actionBarColorReceiver == null) {
            actionBarColorReceiver = new ActionBarColorReceiver(actionBar);
            actionBarColorReceiver.register(this);
            monthStyleReceiver = new MonthStyleReceiver();
            monthStyleReceiver.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actionBarColorReceiver != null) {
            actionBarColorReceiver.unregister(this);
            monthStyleReceiver.unregister(this);
        }
    }

    public void onUpdateMonthStyle(CalendarFragment.Style style) {
        // empty
    }

    // Repaints the bar in the stored theme colour, which also redraws what follows it.
    public void refreshStyle() {
        if (actionBar != null) {
            setActionBarBackgroundColor(Utils.getThemeColor());
        }
    }

    public void applyStyle(int calendarShowStyle) {
        Utils.setCalendarShowStyle(calendarShowStyle);
        refreshStyle();
    }
}
