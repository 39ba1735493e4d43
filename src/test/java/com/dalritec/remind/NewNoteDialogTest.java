package com.dalritec.remind;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalritec.R;
import com.dalritec.bqcalendar.ItemDetailActivity;
import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/** Job 1: NewNoteDialog as ItemDetailActivity's "+" opens it, and the rules of what it saves. */
@RunWith(RobolectricTestRunner.class)
public class NewNoteDialogTest {

    @Before
    public void clearReminds() {
        BqRemindManager rm = BqRemindManager.getInstance();
        for (BqRemindManager.Remind r : rm.getReminds()) rm.deleteRemind(r);
        for (BqRemindManager.Remind r : rm.getNotes()) rm.deleteRemind(r);
    }

    @Test
    public void reminderTypedOnAFutureDayLandsInItsMonthFile() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        String before = hhmm.format(soon.getTime());
        NewNoteDialog dialog = openFromDetail(day);
        soon.add(Calendar.MINUTE, 1);

        assertEquals(View.GONE, dialog.findViewById(R.id.search).getVisibility());
        assertTrue(((CheckBox) dialog.findViewById(R.id.remind_switch)).isChecked());
        String time = ((BqTimePicker) dialog.findViewById(R.id.remind_time_picker)).getTime();
        assertTrue(time, Arrays.asList(before, hhmm.format(soon.getTime())).contains(time));

        type(dialog, "Buy\nmilk\neggs");
        assertFalse(dialog.isShowing());

        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        day.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<BqRemindManager.Remind> month = BqRemindManager.getInstance()
                .getReminds(day.get(Calendar.YEAR), day.get(Calendar.MONTH));
        assertEquals(1, month.size());
        BqRemindManager.Remind r = month.get(0);
        assertTrue(r.remindable);
        assertEquals(day.getTimeInMillis(), r.time);
        assertEquals("Buy", r.title);
        assertEquals("milk\neggs", r.content);
    }

    @Test
    public void firstLineIsTitleElseEightCharacters() {
        Calendar past = Calendar.getInstance();
        past.set(2020, Calendar.MARCH, 10);
        HashSet<String> saved = new HashSet<>();
        for (String text : new String[]{"Buy\nmilk\neggs", "短句不过八个字", "0123456789AB"}) {
            NewNoteDialog dialog = openFromDetail(past);
            type(dialog, text);
        }
        for (BqRemindManager.Remind r : BqRemindManager.getInstance().getReminds(2020, Calendar.MARCH)) {
            assertFalse(r.remindable);
            saved.add(r.title + "|" + r.content);
        }
        assertEquals(new HashSet<>(Arrays.asList("Buy|milk\neggs", "短句不过八个字|", "01234567|89AB")), saved);
    }

    @Test
    public void emptyTextWarnsAndPastDayTakesNotesOnly() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        NewNoteDialog dialog = openFromDetail(past);
        CheckBox remindSwitch = (CheckBox) dialog.findViewById(R.id.remind_switch);
        assertFalse(remindSwitch.isChecked());
        assertEquals(View.GONE, remindSwitch.getVisibility());

        type(dialog, "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(BqRemindManager.getInstance().getNotes().isEmpty());

        type(dialog, "昨天的记事");
        assertEquals(1, BqRemindManager.getInstance().getNotes().size());
        assertTrue(BqRemindManager.getInstance().getReminds().isEmpty());
    }

    /** Starts ItemDetailActivity for the day and taps its "+". */
    static NewNoteDialog openFromDetail(Calendar day) {
        Intent intent = new Intent().putExtra("year", day.get(Calendar.YEAR))
                .putExtra("month", day.get(Calendar.MONTH)).putExtra("day", day.get(Calendar.DAY_OF_MONTH));
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        find(detail.getWindow().getDecorView(), BqActionBarItem.ItemView.class, Button.class).performClick();
        ShadowLooper.idleMainLooper();
        return (NewNoteDialog) ShadowDialog.getLatestDialog();
    }

    static void type(NewNoteDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.findViewById(R.id.complete).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of class cls inside the first view of class outer. */
    static <T> T find(View view, Class<?> outer, Class<T> cls) {
        if (outer == null && cls.isInstance(view)) return cls.cast(view);
        if (outer != null && outer.isInstance(view)) outer = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), outer, cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
