/*
 * Shows the reminders and notes of a single day, taken from the intent's year, month and day
 * extras, in the three-tab reminder screen. onCreate stores the date and builds a title from the
 * Gregorian date, the weekday and the lunar month and day. Only then does it call refreshReminds,
 * so loadReminds builds its window from the stored date rather than from fields still at zero.
 * loadReminds fetches the month's items from the manager, keeps those inside the chosen day and
 * splits them into future, expired and note lists.
 */
package com.dalritec.bqcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bqcalendar.utils.LunarCalendar;
import com.dalritec.bqcalendar.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DayRemindsActivity extends RemindsActivity {
    int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The calendar is set to midnight today first, so the defaults below are today's year,
        // month and day when the intent carries no date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // 设置标题：年月日信息的显示
        Intent intent = getIntent();
        // month is Calendar's zero-based MONTH, for example 0 for January, because it is passed
        // straight back into Calendar.set.
        year = intent.getIntExtra("year", calendar.get(Calendar.YEAR));
        month = intent.getIntExtra("month", calendar.get(Calendar.MONTH));
        day = intent.getIntExtra("day", calendar.get(Calendar.DATE));
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        LunarCalendar lunarCalendar = new LunarCalendar(calendar.getTime());
        String lunarMonth = lunarCalendar.getLunarMonthString();
        String lunarDay = lunarCalendar.getLunarDayString();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a zero-based index for
        // getWeekString; a Wednesday (4) becomes 3.
        actionBar.setTitle(Html.fromHtml(
                Utils.getDayString(year, month, day) + "\t\t"
                + Utils.getWeekString(calendar.get(Calendar.DAY_OF_WEEK) - 1) + "\t\t"
                + lunarMonth + "月" + lunarDay));

        // 刷新提醒
        refreshReminds();
    }

    /**
     * 子类实现该接口指定加号（新建提醒/记事）按钮处理行为
     *
     * @return View.OnClickListener
     */
    @Override
    protected View.OnClickListener createActionListener() {
        return new DayAddClickListener(this);
    }

    /**
     * 子类实现该接口加载当前页:提醒/记事需求的数据
     *
     * @return RemindGroups
     */
    @Override
    protected RemindGroups loadReminds() {
        // Builds the half-open window from midnight of the chosen day to midnight of the next.
        // Adding one DATE lets Calendar roll the month and year, so 31 December moves on to 1
        // January.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        Date endDate = calendar.getTime();
        long start = startDate.getTime();
        long end = endDate.getTime();

        LinkedList<BqRemindManager.Remind> futureReminds = new LinkedList<BqRemindManager.Remind>();
        LinkedList<BqRemindManager.Remind> expiredReminds = new LinkedList<BqRemindManager.Remind>();
        LinkedList<BqRemindManager.Remind> noteReminds = new LinkedList<BqRemindManager.Remind>();
        List<BqRemindManager.Remind> monthReminds = new ArrayList<BqRemindManager.Remind>();
        // Only the chosen month's items are fetched from the manager. The time window below then
        // keeps the ones that fall on the chosen day.
        monthReminds.addAll(BqRemindManager.getInstance().getReminds(year, month));
        for (BqRemindManager.Remind remind : monthReminds) {
            // The end bound is exclusive, so an item at exactly the next midnight belongs to the
            // next day. Notes must also pass this time check before they are split off.
            if (remind.time >= start && remind.time < end) {
                if (remind.remindable) {
                    if (remind.time > System.currentTimeMillis()) {
                        futureReminds.add(remind);
                    } else {
                        expiredReminds.add(remind);
                    }
                } else {
                    noteReminds.add(remind);
                }
            }
        }
        RemindGroups reminds = new RemindGroups();
        reminds.futureReminds = futureReminds;
        reminds.expiredReminds = expiredReminds;
        reminds.noteReminds = noteReminds;
        return reminds;
    }
}
