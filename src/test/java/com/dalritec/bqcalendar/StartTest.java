/*
 * Launches the app through Start and checks its first screen against the current date. The checks
 * cover the title text built from today's weekday and date, the action bar colour, a
 * CardCalendarFragment in the container showing today's year and month, and GuideActivity as the
 * next activity started.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.dalritec.bqcalendar.fragment.CardCalendarFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bquick.BqActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTodayInCardStyleAndOpensTheGuide() throws Exception {
        Activity main = Start.launch();
        assertTrue(main instanceof MainActivity);

        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the seven
        // characters starting from Sunday's; a Wednesday (4) picks index 3.
        String week = "日一二三四五六".charAt(today.get(Calendar.DAY_OF_WEEK) - 1) + "";
        // Start.title returns the text untrimmed, so the tabs must match exactly; the month is
        // shifted from zero-based to the usual number.
        assertEquals("\t今天周" + week + "\t\t" + (today.get(Calendar.MONTH) + 1) + "月"
                + today.get(Calendar.DAY_OF_MONTH) + "日", Start.title(main));
        BqActionBar bar = Start.find(main.getWindow().getDecorView(), BqActionBar.class);
        // The bar background must be a ColorDrawable, or the cast throws.
        assertEquals(0xffdf5948, ((ColorDrawable) bar.getBackground()).getColor());

        assertTrue(((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof CardCalendarFragment);
        MonthDataHelper.MonthItem month = Start.shownMonth(main);
        assertEquals(today.get(Calendar.YEAR), month.getYear());
        assertEquals(today.get(Calendar.MONTH), month.getMonth());

        // The guide must be the first activity started after launch.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
    }
}
