/*
 * A MonthPageView that adds nothing: each constructor only passes its arguments to the matching
 * base constructor.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.util.AttributeSet;

public class FlowMonthPageView extends MonthPageView {
    public FlowMonthPageView(Context context) {
        super(context);
    }

    public FlowMonthPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowMonthPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
