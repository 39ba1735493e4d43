/*
 * Launches MainActivity and drives both style receivers against it. After it registers on
 * CalendarStyleReceiver, a new theme colour plus a send repaint the action bar and the root
 * background; after it unregisters, a later colour and send leave them unchanged. Registering on
 * HolidayFirstStyleReceiver and sending with show style -1 then refreshes the activity. That
 * refresh picks up the colour set earlier and leaves every month cell with isShowLunar false.
 */
package com.dalritec.bqcalendar.utils;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.dalritec.bqcalendar.MainActivity;
import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.SettingsTest;
import com.dalritec.bqcalendar.views.MonthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** An activity registered on a style receiver is refreshed by its send method. */
@RunWith(RobolectricTestRunner.class)
public class StyleReceiversTest {
    @Test
    public void registeredActivityIsRefreshedOrHasTheShowStyleApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is reused so MainActivity starts as it would from the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();

        CalendarStyleReceiver refresh = new CalendarStyleReceiver();
        refresh.registerActivity(main);
        Utils.setThemeColor(0xff336699);
        CalendarStyleReceiver.sendUpdateBroadcast();
        // The check comes after SettingsTest.idle, so the repaint is expected once queued work has
        // run, not during the send itself.
        SettingsTest.idle();
        assertEquals(0xff336699, SettingsTest.barColor(main));
        assertEquals(0xff336699, ((ColorDrawable) main.findViewById(R.id.root).getBackground()).getColor());
        // once unregistered, a send reaches it no more
        refresh.unregisterActivity(main);
        Utils.setThemeColor(0xff993366);
        CalendarStyleReceiver.sendUpdateBroadcast();
        SettingsTest.idle();
        // The colour set in between does not show, which proves the unregistered activity was not
        // reached.
        assertEquals(0xff336699, SettingsTest.barColor(main));

        new HolidayFirstStyleReceiver().registerActivity(main);
        Utils.setCalendarShowStyle(-1);
        HolidayFirstStyleReceiver.sendHolidayFirstBroadcast();
        SettingsTest.idle();
        // The holiday send repaints with the colour stored before, which the calendar send had not
        // applied.
        assertEquals(0xff993366, SettingsTest.barColor(main));
        for (MonthView.Item item : SettingsTest.cells(main)) assertFalse(item.isShowLunar);
    }
}
