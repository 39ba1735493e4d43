/*
 * Lists the reminders and notes of one day, chosen by year, month and day extras that default to
 * today. onCreate sets a title with the solar and lunar date, picks an empty-list tip by comparing
 * the day with today, registers a receiver and calls updateItems. updateItems rebuilds the grouped
 * list from the remind manager; it runs again on each new intent and on each broadcast about
 * added, deleted or fired notes. Long-pressing a non-header row opens a delete dialog; when it
 * completes, the remind is deleted and a deletion broadcast is sent, which refreshes this list.
 */
package com.dalritec.bqcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalritec.bqcalendar.utils.LunarCalendar;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.BqApplication;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqGroupListView;
import com.dalritec.bquick.view.BqGroupSimpleAdapter;
import com.dalritec.remind.DeleteNoteDialog;
import com.dalritec.remind.NewNoteDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ItemDetailActivity extends RootActivity
        implements AdapterView.OnItemLongClickListener {

    /**
     * Intent extra keys; month is zero-based like Calendar.MONTH, because it is passed straight to
     * Calendar.set.
     */
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";

    private int year;
    private int month;
    private int day;

    /**
     * Flat list given to the adapter: each group is a header item followed by its entries, cleared
     * and refilled by updateItems.
     */
    private List<BqGroupSimpleAdapter.Item> reminds;
    private BqGroupSimpleAdapter adapter;
    private BqGroupListView listView;

    private UpdateNoteReceiver updateNoteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // 初始化标题栏
        actionBar.setBackButtonVisibility(true);
        actionBar.setActionItem(new BqActionBarItem(null,
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_add), addClickListener));

        // 得到当前天
        Calendar now = Calendar.getInstance();
        // Today is cut to midnight so it can be compared exactly with the requested day's midnight
        // below.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // 获取待查询的天
        year = getIntent().getIntExtra(YEAR, now.get(Calendar.YEAR));
        month = getIntent().getIntExtra(MONTH, now.get(Calendar.MONTH));
        day = getIntent().getIntExtra(DAY, now.get(Calendar.DAY_OF_MONTH));
        Calendar cal = Calendar.getInstance();
        // Midnight of the requested day; milliseconds are cleared separately because this set call
        // leaves the ones taken from getInstance.
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        LunarCalendar lc = new LunarCalendar(cal.getTime());
        String lm = lc.getLunarMonthString();
        String ld = lc.getLunarDayString();

        // 设置标题
        actionBar.setTitle(Html.fromHtml(Utils.getDayString(year, month, day)
        		+ "\t\t" + Utils.getWeekString(cal.get(Calendar.DAY_OF_WEEK) - 1)
        		+ "<br />" + lm + "月" + ld));

        // 初始化列表控件
        reminds = new ArrayList<>();
        listView = (BqGroupListView) findViewById(R.id.result_list);
        listView.setOnItemLongClickListener(this);
        adapter = new BqGroupSimpleAdapter(this,
                R.layout.view_item_detail_list_item_header,
                R.layout.view_item_detail_list_item);

        TextView nullTip = (TextView) findViewById(R.id.list_null_text);
        // Both times are midnights, so the difference is zero for today, negative for past days
        // and positive for future ones, and each case picks its own empty-list tip.
        long sub = cal.getTime().getTime() - now.getTime().getTime();
        if (sub == 0)
            nullTip.setText(R.string.note_list_null_tip1);
        else if (sub < 0)
            nullTip.setText(R.string.note_list_null_tip0);
        else
            nullTip.setText(R.string.note_list_null_tip2);

        // 注册更新note广播
        updateNoteReceiver = new UpdateNoteReceiver();
        IntentFilter filter = new IntentFilter();
        // These two actions are plain strings that must match the ones sent elsewhere, such as the
        // deletion broadcast in onItemLongClick; the third action comes from the application.
        filter.addAction("BqRemindManager.APPEND_NOTE_BROADCAST");
        filter.addAction("BqRemindManager.DELETED_NOTE_BROADCAST");
        filter.addAction(BqApplication.getMe().getRemindReceiverAction());
        // Registered here and unregistered in onDestroy, so refreshes arrive for as long as the
        // activity exists.
        registerReceiver(updateNoteReceiver, filter);

        // 显示item详情
        updateItems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored year, month and day are not read from the new intent, so this refresh reloads
        // the day already shown.
        super.onNewIntent(intent);
        // 显示item详情
        updateItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateNoteReceiver);
    }

    /**
     * 更新item列表
     */
    private void updateItems() {
        // 清空
        reminds.clear();

        // 得到指定天的开始时间和结束时间
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTime().getTime();
        // Adding one DATE gives the next midnight, so the day covers startTime inclusive to
        // endTime exclusive; a remind at 23:59 is included, one at the next 00:00 is not.
        cal.add(Calendar.DATE, 1);
        long endTime = cal.getTime().getTime();

        // 需要提醒的列表
        List<RemindItem> rs = new LinkedList<>();

        // 已经提醒过的列表
        List<RemindItem> reds = new LinkedList<>();

        // 记事列表
        List<RemindItem> ns = new LinkedList<>();

        // 遍历查询指定天在提醒事中的数据
        BqRemindManager rm = BqRemindManager.getInstance();
        // Only the whole month is fetched, then filtered down to the day by time; this local list
        // hides the field of the same name, which is why the field is reached as this.reminds
        // below.
        List<BqRemindManager.Remind> reminds = rm.getReminds(year, month);
        for (BqRemindManager.Remind remind : reminds) {
            // 遍历查询并添加到提醒事中
            if (remind.time >= startTime && remind.time < endTime) {
                if (remind.remindable) {
                    // A remindable entry whose time is still ahead goes to the pending group,
                    // otherwise to the already-reminded group. The split uses the time of the
                    // refresh, so an entry changes group only when the list is rebuilt, for
                    // example on the remind broadcast.
                    if (remind.time > System.currentTimeMillis()) {
                        rs.add(new RemindItem(remind));
                    } else {
                        reds.add(new RemindItem(remind));
                    }
                } else {
                    ns.add(new RemindItem(remind));
                }
            }
        }

        // 添加提醒项
        if (rs.size() > 0) {
            // A null remind makes the item a header. Groups keep a fixed order (pending, reminded,
            // notes), and an empty group gets no header.
            RemindItem remindItem = new RemindItem(null);
            remindItem.setTitle(getString(R.string.note_detail_remind_header));
            this.reminds.add(remindItem);
            this.reminds.addAll(rs);
        }

        // 添加已提醒项
        if (reds.size() > 0) {
            RemindItem remindItem = new RemindItem(null);
            remindItem.setTitle(getString(R.string.note_detail_reminded_header));
            this.reminds.add(remindItem);
            this.reminds.addAll(reds);
        }

        // 添加记事项
        if (ns.size() > 0) {
            RemindItem remindItem = new RemindItem(null);
            remindItem.setTitle(getString(R.string.note_detail_note_header));
            this.reminds.add(remindItem);
            this.reminds.addAll(ns);
        }

        // 配置适配器
        adapter.setItems(this.reminds);
        // The adapter is attached again on every rebuild so the list shows the refilled items.
        listView.setAdapter(adapter);

        // With no items, the list is hidden and the empty-day tip chosen in onCreate is shown
        // instead.
        if (this.reminds.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.list_null_root).setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            findViewById(R.id.list_null_root).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 创建Item动作
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the new-entry dialog preset to the day on screen.
            NewNoteDialog dialog = new NewNoteDialog(
                    ItemDetailActivity.this,
                    year, month, day, false);
            dialog.show();
        }
    };

    /**
     * 更新Note事件接收器
     */
    private class UpdateNoteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateItems();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is used as the row index and checked against the adapter count. Header rows are
        // skipped, so only real reminds can be deleted; for them false is returned and the long
        // press is not consumed.
        if (id >= 0 && id < adapter.getCount()) {
            BqGroupSimpleAdapter.Item item = adapter.getItem((int) id);
            if (!item.isHeader()) {
                final RemindItem remindItem = (RemindItem) item;
                final BqRemindManager.Remind remind = remindItem.getRemind();

                // 删除提醒记事
                DeleteNoteDialog dlg = new DeleteNoteDialog(this, remind);
                dlg.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Deletion happens only when the dialog completes; the broadcast that
                        // follows reaches this screen's receiver, which rebuilds the list.
                        BqRemindManager rm = BqRemindManager.getInstance();
                        rm.deleteRemind(remind);
                        SrlApplication.getMe().sendBroadcast(
                                new Intent("BqRemindManager.DELETED_NOTE_BROADCAST"));
                    }
                });
                dlg.show();
                return true;
            }
        }
        return false;
    }

    /**
     * 列表组里使用到的Item
     */
    private class RemindItem extends BqGroupSimpleAdapter.Item {

        private BqRemindManager.Remind remind;
        private SimpleDateFormat simpleDateFormat;
        private String title = "";

        public RemindItem(BqRemindManager.Remind remind) {
            this.remind = remind;
            // Each item formats its time as a 24-hour hour and minute.
            simpleDateFormat = new SimpleDateFormat("HH:mm");
            setIsHeader(this.remind == null);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public BqRemindManager.Remind getRemind() {
            return remind;
        }

        @Override
        public void onUpdateHeaderView(View view) {
            TextView titleText = (TextView) view.findViewById(R.id.title);
            titleText.setText(title);
            titleText.setTextColor(Utils.getThemeColor());
        }

        @Override
        public void onUpdateContentView(View view) {
            TextView titleText = (TextView) view.findViewById(R.id.title);
            TextView content = (TextView) view.findViewById(R.id.content);
            titleText.setText(simpleDateFormat.format(new Date(remind.time)));
            // Title and content are parsed as HTML, and the content is added after a line break
            // only when it is not empty.
            content.setText(Html.fromHtml(remind.title + (com.dalritec.bquick.util.Utils.isEmpty(remind.content) ? "" :
                            "<br />" + remind.content)
            ));
            // Pending reminders get a transparent background; past reminders and all notes get
            // light grey, matching the grouping in updateItems.
            if (remind.remindable && remind.time > System.currentTimeMillis())
                view.setBackgroundColor(Color.TRANSPARENT);
            else
                view.setBackgroundColor(Color.parseColor("#eeeeee"));
        }
    }

}
