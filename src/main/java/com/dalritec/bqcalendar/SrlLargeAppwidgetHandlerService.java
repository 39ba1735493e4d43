/*
 * Background service that, on a worker thread, reads a widget id and a month-view day item from
 * each intent it receives.
 */
package com.dalritec.bqcalendar;

import android.app.IntentService;
import android.content.Intent;

import com.dalritec.bqcalendar.views.MonthView.Item;

public class SrlLargeAppwidgetHandlerService extends IntentService {

    public SrlLargeAppwidgetHandlerService() {
        super("SrlLargeAppwidgetHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Falls back to 0 when the intent has no appWidgetId extra.
        int appWidgetId = intent.getIntExtra("appWidgetId", 0);
        // Null if the Day extra is absent.
        Item item = (Item) intent.getSerializableExtra("Day");
    }
}
