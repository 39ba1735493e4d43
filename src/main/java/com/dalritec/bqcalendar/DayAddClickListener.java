package com.dalritec.bqcalendar;

import android.view.View;

import com.dalritec.remind.NewNoteDialog;

/**
 * "+" of DayRemindsActivity: a new reminder/note on the page's day. The day is read on click, as
 * the listener is made before the activity reads its extras.
 */
public class DayAddClickListener implements View.OnClickListener {
    private DayRemindsActivity activity;

    public DayAddClickListener(DayRemindsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NewNoteDialog dialog = new NewNoteDialog(activity,
                activity.year, activity.month, activity.day, false);
        dialog.show();
    }
}
