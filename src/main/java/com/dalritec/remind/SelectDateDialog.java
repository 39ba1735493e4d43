/*
 * Year-and-month picker dialog that returns the choice through OnCompleteListener. The constructor
 * limits the picker to count years starting at startYear, and setSelectDate presets the shown
 * value. On ok, the picker text is split at the dot into year and month, which go to the listener
 * before the dialog cancels. Any dismissal then runs the close runnable from onDetachedFromWindow.
 */
package com.dalritec.remind;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalritec.R;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.view.BqDatePicker;

public class SelectDateDialog extends Dialog implements View.OnClickListener {
    private Button ok;
    private BqDatePicker datePicker;

    private Runnable closeRunnable;
    private OnCompleteListener completeListener;

    /**
     * The listener may be given here or replaced later by setOnCompleteListener; if it is null, ok
     * only closes the dialog.
     */
    public SelectDateDialog(Context context, int startYear, int count, OnCompleteListener complete) {
        super(context, R.style.DeleteNoteDialog);
        this.completeListener = complete;
        this.setContentView(R.layout.dialog_select_date);
        // 初始化控件
        datePicker = (BqDatePicker) this.findViewById(R.id.date_picker);
        datePicker.setTextColor(Utils.getThemeColor());
        datePicker.setYearRange(startYear, count);
        Button cancel = (Button) this.findViewById(R.id.cancel);
        ok = (Button) this.findViewById(R.id.ok);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
        // 改变主题
        changeThemeColor();
    }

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
            case R.id.cancel:
                this.cancel();
                break;
            case R.id.ok:
                // The split pattern is an escaped dot, because a bare "." is a regex matching
                // every character; Integer.valueOf drops a leading zero, so a month part 07 yields
                // 7.
                String[] dates = datePicker.getDate().split("\\.");
                if (completeListener != null) {
                    completeListener.onSelectDateCompleted(
                            Integer.valueOf(dates[0]), Integer.valueOf(dates[1]));
                }
                this.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Must run after ok is assigned in the constructor, since it colours that button.
     */
    private void changeThemeColor() {
        int color = Utils.getThemeColor();
        // title_line
        FrameLayout title_line = (FrameLayout) this.findViewById(R.id.title_line);
        title_line.setBackgroundColor(color);
        // ok
        ok.setTextColor(color);
    }

    public void setSelectDate(int year, int month) {
        // A month below 10 is zero-padded, so month 7 is written as .07 after the year, while
        // month 12 stays .12.
        datePicker.setDate(String.format(month < 10 ? "%d.0%d" : "%d.%d", year, month));
    }

    public void setCloseRunnable(Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
    }

    public void setOnCompleteListener(OnCompleteListener complete) {
        this.completeListener = complete;
    }

    public interface OnCompleteListener {
        void onSelectDateCompleted(int selectYear, int selectMonth);
    }
}
