package com.dalritec.bqcalendar;

import com.dalritec.bquick.BqRemindManager;

import java.util.List;

/**
 * The three lists a RemindsActivity shows: future reminders, expired reminders and notes.
 */
public class RemindGroups {
    public List<BqRemindManager.Remind> futureReminds;
    public List<BqRemindManager.Remind> expiredReminds;
    public List<BqRemindManager.Remind> noteReminds;
}
