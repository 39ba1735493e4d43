/*
 * On a click, opens a NewNoteDialog on the current local date. The date is read from Calendar at
 * click time, not when the listener is made, so a listener kept past midnight still offers the new
 * day.
 */
package com.dalritec.bqcalendar;

import android.content.Context;
import android.view.View;

import com.dalritec.remind.NewNoteDialog;

import java.util.Calendar;

/**
 * "+" of AllRemindsActivity: a new reminder/note for today, whose date may be changed.
 */
public class AddRemindClickListener implements View.OnClickListener {
    private Context context;

    public AddRemindClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January is passed as 0.
        NewNoteDialog dialog = new NewNoteDialog(context,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH), true);
        dialog.show();
    }
}
