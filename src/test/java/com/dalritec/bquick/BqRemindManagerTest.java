/*
 * Tests BqRemindManager's one-line signed form of a Remind and the month files built from those
 * lines. The manager is a process-wide instance, so @Before deletes every remind and note left by
 * earlier tests. The first test checks the layout of flag, time, and Base64 title and content
 * joined by underscores, and a round trip through text that contains underscores. The second
 * inserts around a month boundary and checks time order, fields and deletion per month. The third
 * reads a month and checks through /proc/self/fd that no descriptor to its file stays open.
 */
package com.dalritec.bquick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

/** The one-line signed string of a remind and the month file made of such lines. */
@RunWith(RobolectricTestRunner.class)
public class BqRemindManagerTest {
    private final BqRemindManager rm = BqRemindManager.getInstance();

    @Before
    public void clearReminds() {
        for (BqRemindManager.Remind r : rm.getReminds()) rm.deleteRemind(r);
        for (BqRemindManager.Remind r : rm.getNotes()) rm.deleteRemind(r);
    }

    @Test
    public void signedStringIsFlagTimeAndBase64OnOneLine() {
        BqRemindManager.Remind r = new BqRemindManager.Remind();
        r.remindable = true;
        r.time = 1000;
        r.title = "a";
        r.content = "b";
        // Flag 1 for remindable, time 1000, then the Base64 of "a" and "b"; the underscores
        // separate the four parts.
        assertEquals("1_1000_YQ==_Yg==", r.getSignedString());

        r.remindable = false;
        // The title holds the separator itself and the content is long, so both must survive the
        // encoding.
        r.title = "周末_聚会";
        r.content = "带上相机、雨伞和给孩子们的礼物，下午三点在公园东门集合，别迟到_谢谢";
        String line = r.getSignedString();
        // A wrapped encoding would split one remind over two lines of the month file.
        assertFalse(line, line.contains("\n"));
        BqRemindManager.Remind back = new BqRemindManager.Remind();
        back.setSignedString(line);
        assertEquals(r, back);
        assertFalse(back.remindable);

        // A line with only three parts is accepted without throwing, and back still equals r.
        back.setSignedString("1_2_YQ==");
        assertEquals(r, back);
    }

    @Test
    public void monthFileKeepsEachLineInTimeOrder() {
        Calendar c = Calendar.getInstance();
        // The last minute of February with milliseconds zeroed, so the stored times compare
        // exactly.
        c.set(2021, Calendar.FEBRUARY, 28, 23, 59, 0);
        c.set(Calendar.MILLISECOND, 0);
        long late = c.getTimeInMillis();
        c.set(2021, Calendar.FEBRUARY, 1, 8, 0, 0);
        long early = c.getTimeInMillis();
        // Inserted out of time order; late + 60000 falls at the first minute of March, so it goes
        // to the next month's file.
        rm.insertNewRemind(false, late, "月底", "");
        rm.insertNewRemind(true, early, "月初", "很长的内容很长的内容很长的内容很长的内容很长的内容很长的内容");
        rm.insertNewRemind(false, late + 60000, "下个月", "");

        List<BqRemindManager.Remind> feb = rm.getReminds(2021, Calendar.FEBRUARY);
        // Only two of the three belong to February, and they come back sorted by time, the early
        // one first.
        assertEquals(2, feb.size());
        assertEquals(early, feb.get(0).time);
        assertTrue(feb.get(0).remindable);
        assertEquals("很长的内容很长的内容很长的内容很长的内容很长的内容很长的内容", feb.get(0).content);
        assertEquals(late, feb.get(1).time);
        assertFalse(feb.get(1).remindable);
        assertEquals("月底", feb.get(1).title);
        assertEquals("", feb.get(1).content);

        rm.deleteRemind(feb.get(0));
        feb = rm.getReminds(2021, Calendar.FEBRUARY);
        assertEquals(1, feb.size());
        assertEquals("月底", feb.get(0).title);
        // Deleting from February leaves March's entry untouched.
        assertEquals(1, rm.getReminds(2021, Calendar.MARCH).size());
    }

    @Test
    public void readingAMonthFileLeavesItClosed() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.APRIL, 10, 9, 0, 0);
        rm.insertNewRemind(false, c.getTimeInMillis(), "四月", "");
        assertEquals(1, rm.getReminds(2021, Calendar.APRIL).size());
        // the manager keeps the files folder of the first application in this process
        int open = 0;
        // On Linux each open descriptor is a symlink in /proc/self/fd to its target; April 2021
        // maps to the name 202104 (Calendar.APRIL is 3, so the month part is 3 + 1).
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).endsWith("202104.remind.able")) open++;
            } catch (Exception e) { } // a descriptor closed meanwhile
        }
        assertEquals(0, open);
    }
}
