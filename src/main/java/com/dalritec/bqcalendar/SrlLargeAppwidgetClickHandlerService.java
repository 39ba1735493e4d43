/*
 * Service that returns null from onBind, so clients cannot bind to it.
 */
package com.dalritec.bqcalendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SrlLargeAppwidgetClickHandlerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
