/*
 * Shows every stored reminder and note in the three-tab reminder screen, with no date filter.
 * onCreate sets the title and then calls refreshReminds; the base class then calls loadReminds
 * here and hands the three lists to the pager adapter. The add button gets an
 * AddRemindClickListener.
 */
package com.dalritec.bqcalendar;

import android.os.Bundle;
import android.view.View;

import com.dalritec.bquick.BqRemindManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AllRemindsActivity extends RemindsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面标题
        actionBar.setTitle("全部提醒/记事");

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
        return new AddRemindClickListener(this);
    }

    /**
     * 子类实现该接口加载当前页:提醒/记事需求的数据
     *
     * @return RemindGroups
     */
    @Override
    protected RemindGroups loadReminds() {
        // A note always goes to notes, whatever its time. A reminder is future only when its
        // time is after now, so a time exactly equal to now counts as expired.
        LinkedList<BqRemindManager.Remind> futureReminds = new LinkedList<BqRemindManager.Remind>();
        LinkedList<BqRemindManager.Remind> expiredReminds = new LinkedList<BqRemindManager.Remind>();
        LinkedList<BqRemindManager.Remind> noteReminds = new LinkedList<BqRemindManager.Remind>();
        // Reminders and notes come from two separate manager calls and are merged into one list,
        // so a single pass can sort both kinds.
        List<BqRemindManager.Remind> allReminds = new ArrayList<BqRemindManager.Remind>();
        allReminds.addAll(BqRemindManager.getInstance().getReminds());
        allReminds.addAll(BqRemindManager.getInstance().getNotes());
        for (BqRemindManager.Remind remind : allReminds) {
            if (remind.remindable) {
                // The current time is read again for each item, so an item that falls due while
                // the loop runs goes to whichever side matches the moment it is checked.
                if (remind.time > System.currentTimeMillis()) {
                    futureReminds.add(remind);
                } else {
                    expiredReminds.add(remind);
                }
            } else {
                noteReminds.add(remind);
            }
        }
        RemindGroups reminds = new RemindGroups();
        reminds.futureReminds = futureReminds;
        reminds.expiredReminds = expiredReminds;
        reminds.noteReminds = noteReminds;
        return reminds;
    }
}
