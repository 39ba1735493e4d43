/*
 * Draws a round month badge on a transparent button: a stroke-colored circle, an inset background
 * circle, then the month and year as centered text stacked from the top. Each setter stores its
 * value, calls updates to reload the ring width and both text sizes from resources, then posts a
 * redraw. init only creates the four paints with their colors, so until the first setter call the
 * default sizes apply.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalritec.bqcalendar.R;
import com.dalritec.bquick.util.Utils;

/**
 * Round avatar with the month above the year. The outer circle uses the stroke color and the inner
 * circle is inset by strokeWidth, leaving a ring.
 */
public class MonthItemAvatarView extends Button {
    private Paint bgPaint;
    private Paint strokePaint;
    private Paint monthPaint;
    private Paint yearPaint;

    private int year = 2014;
    /**
     * Defaults drawn until a setter runs; strokeWidth stays 2 px until updates replaces it with
     * 0.5 dp via Utils.dp2px.
     */
    private int month = 5;
    private int strokeWidth = 2;

    public MonthItemAvatarView(Context context) {
        super(context);
        init(context);
    }

    public MonthItemAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MonthItemAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
        updates();
        postInvalidate();
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
        updates();
        postInvalidate();
    }

    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        updates();
        postInvalidate();
    }

    private void updates() {
        strokeWidth = Utils.dp2px(getContext(), 0.5f);
        monthPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_month_item_avatar_month_text));
        yearPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_month_item_avatar_year_text));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Integer half of the shorter side; a 48x40 view gives r = 20 and an inner radius of 20 -
        // strokeWidth.
        int r = Math.min(getWidth(), getHeight()) / 2;
        int x = getWidth() / 2;
        int y = getHeight() / 2;

        // Order matters: drawing the inner circle second covers all but the outer strokeWidth
        // pixels of this one.
        canvas.drawCircle(x, y, r, strokePaint);
        canvas.drawCircle(x, y, r - strokeWidth, bgPaint);

        // Baselines are measured from the top, not centered: with a 30 px month size and 3 dp = 6
        // px, the month sits at 36, and a 20 px year at 36 + 20 + 6 = 62.
        float monthY = monthPaint.getTextSize() + Utils.dp2px(getContext(), 3);
        canvas.drawText("" + month, x, monthY, monthPaint);
        canvas.drawText("" + year, x, monthY + yearPaint.getTextSize() + Utils.dp2px(getContext(), 3), yearPaint);
    }

    private void init(Context context) {
        setBackgroundColor(Color.TRANSPARENT);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(context.getResources().getColor(R.color.main_month_item_header_background_color));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(context.getResources().getColor(R.color.main_month_item_header_stroke_color));

        monthPaint = new Paint();
        monthPaint.setAntiAlias(true);
        monthPaint.setTextAlign(Paint.Align.CENTER);
        monthPaint.setColor(context.getResources().getColor(R.color.main_month_item_title_text_color));

        yearPaint = new Paint();
        yearPaint.setAntiAlias(true);
        yearPaint.setTextAlign(Paint.Align.CENTER);
        yearPaint.setColor(context.getResources().getColor(R.color.main_month_item_title_text_color));
    }
}
