/*
 * Hosts a new-note dialog preset to today's date with date picking enabled. The activity finishes
 * itself through run once the dialog detaches, so it lives only as long as the dialog.
 */
package com.dalritec.remind;

import android.os.Bundle;

import com.dalritec.bqcalendar.RootActivity;

import java.util.Calendar;

public class AppWidgetNewNoteActivity extends RootActivity implements Runnable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar cal = Calendar.getInstance();
        NewNoteDialog dialog = new NewNoteDialog(this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), true);
        dialog.setCloseRunnable(this);
        dialog.show();
    }

    @Override
    public void run() {
        finish();
    }
}
