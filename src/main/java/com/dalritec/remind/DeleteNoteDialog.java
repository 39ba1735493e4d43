/*
 * Confirmation dialog that shows a remind's title, content and time and reports the user's choice
 * through two runnables. Pressing delete runs the complete runnable and then cancels, while cancel
 * only dismisses. Each dismissal then reaches onDetachedFromWindow, which runs the close runnable,
 * so a caller gets the close signal after the delete signal.
 */
package com.dalritec.remind;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalritec.R;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqRemindManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeleteNoteDialog extends Dialog implements View.OnClickListener {

    private Button delete;
    private Runnable closeRunnable;
    private Runnable completeRunnable;

    public DeleteNoteDialog(Context context, BqRemindManager.Remind remind) {
        super(context, R.style.DeleteNoteDialog);
        this.setContentView(R.layout.dialog_delete_note);
        // 初始化控件
        TextView title = (TextView) this.findViewById(R.id.title);
        // A remind flagged remindable is titled as deleting a reminder, and any other remind as
        // deleting a note.
        title.setText(remind.remindable ? "删除提醒" : "删除记事");
        TextView content = (TextView) this.findViewById(R.id.content);
        // The pattern prints month and day without padding, and hour and minute as two digits on a
        // 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d HH:mm");
        // The title and content are escaped into HTML, line breaks kept, with the time in grey two
        // breaks below them.
        content.setText(Html.fromHtml(TextUtils.htmlEncode(remind.title) + "<br />" +
                TextUtils.htmlEncode(remind.content).replace("\n", "<br />") +
                "<br /><br /><font color='#cccccc'>" + sdf.format(new Date(remind.time)) +
                "</font>"));
        Button cancel = (Button) this.findViewById(R.id.cancel);
        delete = (Button) this.findViewById(R.id.delete);
        cancel.setOnClickListener(this);
        delete.setOnClickListener(this);
        // 改变主题
        changeThemeColor();
    }

    /**
     * Runs on each detach, whichever path closed the dialog, so the close runnable fires even when
     * delete was never pressed.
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
            case R.id.cancel:
                this.cancel();
                break;
            // The caller's delete runs first, while the dialog is still showing; cancel then
            // detaches it and triggers the close runnable.
            case R.id.delete:
                // 执行上层删除记事代码
                if (completeRunnable != null) {
                    completeRunnable.run();
                }
                this.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Must run after the constructor assigns delete, since it colours that button.
     */
    private void changeThemeColor() {
        int color = Utils.getThemeColor();
        // title_line
        FrameLayout title_line = (FrameLayout) this.findViewById(R.id.title_line);
        title_line.setBackgroundColor(color);
        // delete
        delete.setTextColor(color);
    }

    /**
     * Either runnable may be set at any time before dismissal; one left null is skipped.
     */
    public void setCloseRunnable(Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
    }

    public void setCompleteRunnable(Runnable completeRunnable) {
        this.completeRunnable = completeRunnable;
    }
}
