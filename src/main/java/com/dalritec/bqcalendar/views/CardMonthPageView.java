/*
 * Gives a MonthPageView the card look: after the base init runs, the calendar and operator
 * containers each get the card background and their own ic_card_bottom_tip image, pinned to the
 * bottom-right corner through RelativeLayout rules. CardMonthListScrollView builds all three of
 * its month cards from this class.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalritec.bqcalendar.R;

public class CardMonthPageView extends MonthPageView {
    public CardMonthPageView(Context context) {
        super(context);
    }

    public CardMonthPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardMonthPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        // calendar and operator are used right after this call, so the base init has to leave them
        // set.
        super.init();
        calendar.setBackgroundResource(R.drawable.ic_card_calendar_background);
        operator.setBackgroundResource(R.drawable.ic_card_calendar_background);

        // A separate ImageView is made for each container because a view can have only one parent.
        ImageView bottomTip = new ImageView(getContext());
        bottomTip.setBackgroundResource(R.drawable.ic_card_bottom_tip);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        operator.addView(bottomTip, lp);

        ImageView calendarTip = new ImageView(getContext());
        calendarTip.setBackgroundResource(R.drawable.ic_card_bottom_tip);
        RelativeLayout.LayoutParams calendarLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        calendarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        calendarLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        calendar.addView(calendarTip, calendarLp);
    }
}
