/*
 * Dialog for writing a note or a timed reminder on a chosen day and storing it through
 * BqRemindManager. The constructor sizes the window and wires the widgets, then calls setDate.
 * setDate fixes the year, month and day fields and decides from the date whether the remind switch
 * is offered; toggling the switch swaps the hint, title and time-picker visibility. The search
 * button opens SelectDateActivity with this dialog as its item listener, so a picked day comes
 * back through onItemClicked into setDate. On complete, the text is split into title and content,
 * saved and announced by broadcast, and the dialog cancels, which runs the close runnable on
 * detach.
 */
package com.dalritec.remind;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.R;
import com.dalritec.bqcalendar.SelectDateActivity;
import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.utils.LunarCalendar;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.NewNoteCompleteButton;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.view.BqTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewNoteDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        MonthView.OnItemClickListener {

    private TextView remindOpenTip;
    private BqTimePicker remindTimePicker;
    private CheckBox remindSwitch;
    private EditText input;
    private Runnable closeRunnable;

    /**
     * Month uses Calendar's zero-based numbering, since callers take it from Calendar fields and
     * it goes back into Calendar.set.
     */
    private int year, month, day;

    /**
     * dateChangable only shows or hides the date search button; year, month and day are handed to
     * setDate as given.
     */
    public NewNoteDialog(Context context, int year, int month, int day, boolean dateChangable) {
        super(context, R.style.NewNoteDialog);
        this.setContentView(R.layout.dialog_new_note);

        // 设置控件宽高
        RelativeLayout root = (RelativeLayout) this.findViewById(R.id.root);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: on a 1080x1920 screen min is 1080; if dp2px turns 4 dp into 12 px, margins is
        // 24, width 1056 and height 1056*3/4 = 792.
        int min = Math.min(dm.widthPixels, dm.heightPixels);
        int margins = 2 * com.dalritec.bquick.util.Utils.dp2px(context, 4);
        int width = min - margins;
        int height = width * 3 / 4;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        root.setLayoutParams(lp);

        // 初始化控件
        ImageButton search = (ImageButton) this.findViewById(R.id.search);
        search.setOnClickListener(this);
        search.setVisibility(dateChangable ? View.VISIBLE : View.GONE);
        input = (EditText) this.findViewById(R.id.input);
        remindOpenTip = (TextView) this.findViewById(R.id.remind_tip);
        remindTimePicker = (BqTimePicker) this.findViewById(R.id.remind_time_picker);
        remindSwitch = (CheckBox) this.findViewById(R.id.remind_switch);
        remindSwitch.setOnCheckedChangeListener(this);
        // Checking the switch here may fire onCheckedChanged, which uses input, remindOpenTip and
        // remindTimePicker, so they are looked up before this line.
        remindSwitch.setChecked(true);
        NewNoteCompleteButton complete = (NewNoteCompleteButton) this.findViewById(R.id.complete);
        complete.setOnClickListener(this);
        // 改变主题
        changeThemeColor();
        // 设置当前日期
        setDate(year, month, day);
    }

    /**
     * Runs the close runnable on each detach, so a host such as AppWidgetNewNoteActivity can
     * finish when the dialog goes away.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (closeRunnable != null) {
            closeRunnable.run();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.search:
                // The new day does not come back as a return value; it arrives later through
                // onItemClicked or onItemLongClicked.
                SelectDateActivity.start(getContext(), year, month, day, this);
                break;
            case R.id.complete:
                // 执行上层新建记事代码
                EditText input = (EditText) this.findViewById(R.id.input);
                String note = input.getText().toString();
                // Input that Utils.isEmpty rejects is not saved; a toast about 180 dp below the
                // top is shown instead.
                if (!com.dalritec.bquick.util.Utils.isEmpty(note)) {
                    String title = "";
                    String content = "";
                    String[] split = note.split("\n");
                    // With a line break, the first line is the title and everything after the
                    // first newline is content, e.g. "Buy\nmilk\neggs" gives title "Buy" and
                    // content "milk\neggs". A single line of up to 8 chars is all title, and a
                    // longer one is cut at 8, so a 12-char line gives an 8-char title and 4 chars
                    // of content. A trailing newline alone does not count, because split drops
                    // trailing empty strings.
                    if (split.length > 1) {
                        title = split[0];
                        content = note.substring(title.length() + 1);
                    } else if (note.length() <= 8) {
                        title = note;
                    } else {
                        title = note.substring(0, 8);
                        content = note.substring(8);
                    }

                    // cal.set(year, month, day) keeps the current clock time, so a plain note is
                    // stamped with the chosen day plus the time of saving; only a reminder takes
                    // hour and minute from the picker, with seconds and milliseconds zeroed.
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day);
                    if (remindSwitch.isChecked()) {
                        String remindTime = remindTimePicker.getTime();
                        // The picker text is split at the colon, e.g. 09:05 gives hour 9 and
                        // minute 5; Integer.valueOf throws if either part is not a number.
                        String[] hhmm = remindTime.split(":");
                        int hour = Integer.valueOf(hhmm[0]);
                        int min = Integer.valueOf(hhmm[1]);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, min);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                    }

                    BqRemindManager rm = BqRemindManager.getInstance();
                    // The switch state is passed as the remindable flag, so an unchecked switch
                    // stores a plain note.
                    rm.insertNewRemind(remindSwitch.isChecked(), cal.getTime().getTime(), title, content);
                    // 刷新记事列表
                    Intent intent = new Intent("BqRemindManager.APPEND_NOTE_BROADCAST");
                    SrlApplication.getMe().sendBroadcast(intent);
                    // 取消
                    this.cancel();
                } else {
                    Toast toast = Toast.makeText(getContext(),
                            getContext().getString(R.string.new_note_dialog_remind_null_tip),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                            0, com.dalritec.bquick.util.Utils.dp2px(getContext(), 180));
                    toast.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking presets the picker to now plus five minutes, e.g. 14:58 becomes 15:03, and
        // 23:57 shows 00:02 because only HH:mm is kept.
        if (isChecked) {
            input.setHint(Html.fromHtml("输入提醒内容<br />换行后，第一行为标题，其余为内容"));
            TextView title = (TextView) this.findViewById(R.id.title);
            title.setText(R.string.new_note_dialog_title);
            // 初始化时间
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MINUTE, 5);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            remindTimePicker.setVisibility(View.VISIBLE);
            remindTimePicker.setTime(sdf.format(now.getTime()));
            TextView remindOpenTip = (TextView) this.findViewById(R.id.remind_tip);
            remindOpenTip.setText(getContext().getString(R.string.new_note_dialog_remind_open));
        } else {
            input.setHint(Html.fromHtml("输入记事内容<br />换行后，第一行为标题，其余为内容"));
            TextView title = (TextView) this.findViewById(R.id.title);
            title.setText(R.string.new_note_dialog_title1);
            remindTimePicker.setVisibility(View.GONE);
            TextView remindOpenTip = (TextView) this.findViewById(R.id.remind_tip);
            remindOpenTip.setText(getContext().getString(R.string.new_note_dialog_remind_close));
        }
    }

    /**
     * Uses remindSwitch, remindOpenTip and remindTimePicker, so it must run after the constructor
     * assigns them.
     */
    private void changeThemeColor() {
        int color = Utils.getThemeColor();
        // title_line
        FrameLayout title_line = (FrameLayout) this.findViewById(R.id.title_line);
        title_line.setBackgroundColor(color);
        // complete
        NewNoteCompleteButton complete = (NewNoteCompleteButton) this.findViewById(R.id.complete);
        complete.setColor(color);
        // remind_switch
        remindSwitch.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(getContext()));
        remindSwitch.setTextColor(color);
        // remind_tip
        remindOpenTip.setTextColor(color);
        // remind_time_picker
        remindTimePicker.setTextColor(color);
    }

    /**
     * Stores the day and shows it in the subtitle with its weekday and lunar month and day. It
     * then compares that day's midnight with today's midnight to choose note mode or reminder
     * mode.
     */
    private void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        Calendar cal = Calendar.getInstance();
        cal.set(this.year, this.month, this.day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        TextView sub_title = (TextView) this.findViewById(R.id.sub_title);
        try {
            LunarCalendar lunar = new LunarCalendar(cal.getTime());
            String lunarMonth = lunar.getLunarMonthString();
            String lunarDay = lunar.getLunarDayString();
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives 0 to 6 for
            // getWeekString.
            sub_title.setText(Html.fromHtml(
                    Utils.getDayString(this.year, this.month, this.day) + " " +
                            Utils.getWeekString(cal.get(Calendar.DAY_OF_WEEK) - 1) +
                            " (" + lunarMonth + "月" + lunarDay + ")"));
        } catch (Exception e) {
            // If the lunar conversion throws, the subtitle keeps the date and weekday without the
            // lunar part.
            sub_title.setText(Html.fromHtml(
                    Utils.getDayString(this.year, this.month, this.day) + " " +
                            Utils.getWeekString(cal.get(Calendar.DAY_OF_WEEK) - 1)));
        }

        // 根据日期特性，切换标题
        TextView title = (TextView) this.findViewById(R.id.title);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // Both times are at midnight, so a negative difference means a day strictly before today;
        // today itself still offers a reminder.
        if (cal.getTime().getTime() - now.getTime().getTime() < 0) {
            input.setHint(Html.fromHtml("输入记事内容<br />换行后，第一行为标题，其余为内容"));
            title.setText(R.string.new_note_dialog_title1);
            remindOpenTip.setVisibility(View.GONE);
            remindTimePicker.setVisibility(View.GONE);
            remindSwitch.setVisibility(View.GONE);
            // A past day forces note mode: the switch is hidden and turned off, which also fires
            // onCheckedChanged if it was on.
            remindSwitch.setChecked(false);
        } else {
            input.setHint(Html.fromHtml("输入提醒内容<br />换行后，第一行为标题，其余为内容"));
            title.setText(R.string.new_note_dialog_title);
            remindOpenTip.setVisibility(View.VISIBLE);
            remindTimePicker.setVisibility(View.VISIBLE);
            remindSwitch.setVisibility(View.VISIBLE);
            // When the switch was off, this fires onCheckedChanged, which repeats the hint and
            // title set above and resets the picker to now plus five minutes; if it is already on,
            // the picker keeps its time.
            remindSwitch.setChecked(true);
        }
    }

    @Override
    public void onItemClicked(int year, int month, int day) {
        setDate(year, month, day);
    }

    /**
     * A long click picks the day exactly as a click does.
     */
    @Override
    public void onItemLongClicked(int year, int month, int day) {
        setDate(year, month, day);
    }

    public void setCloseRunnable(Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
    }
}
