/*
 * Draws one row of seven weekday labels across the view, with a thin line near its bottom. The
 * week order comes from Utils.getWeekShowStyle and the label and line colors from
 * Utils.getThemeColor. notifyColorDataChanged reads both again; setTypeface reads the order again.
 * Every constructor calls init last, and init creates the paints that onDraw and
 * notifyColorDataChanged use. onDraw asks getWeekTitle for each column's label by its index and
 * centers it in that column.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.Utils;

/** 月视图每月中的周标题 */
public class MonthWeekTitleView extends Button {
    // 周标题如下排列：
    // 日一二三四五六
    public static final int STYLE_FIRST_SUNDAY          = 0x000000101; // 默认
    // 周标题如下排列：
    // 一二三四五六日
    public static final int STYLE_FIRST_MONDAY          = 0x000000102;

    private Paint weekPaint;    // 周标题画笔
    private Paint bottomLinePaint;
    /**
     * Color that init gives weekPaint; once notifyColorDataChanged runs, the labels use
     * weekdayColor instead.
     */
    private int weekColor;      // 周标题默认的颜色
    /**
     * Read in init but applied to the paints only by notifyColorDataChanged, so until then the
     * labels use weekColor and the bottom line has no theme color.
     */
    private int weekdayColor;   // 主题色
    /**
     * Full line height of weekPaint's font, rounded up; onDraw uses it to place the text baseline.
     */
    private float weekTextHeight;
    /**
     * This initializer runs after the Button constructor returns, so it replaces any value
     * setTypeface stored during that constructor; later setTypeface and notifyColorDataChanged
     * calls refresh it from Utils.
     */
    private int style = STYLE_FIRST_SUNDAY;

    public MonthWeekTitleView(Context context) {
        super(context);
        init();
    }

    public MonthWeekTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthWeekTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setTypeface(Typeface tf) {
        style = Utils.getWeekShowStyle();
        postInvalidate();
        // weekTextHeight is measured in init and again here, when a typeface different from the
        // current one is set; one set by the super constructor before init is measured there.
        if (tf != getTypeface()) {
            super.setTypeface(tf);
            // Null while the Button constructor is still running, because init has not yet created
            // the paint; init then measures the height itself.
            if (weekPaint == null) return;
            weekPaint.setTypeface(getTypeface());
            Paint.FontMetrics fm = weekPaint.getFontMetrics();
            // ascent is negative, so the difference is the full height; for example ascent -28.1
            // and descent 7.4 give 35.5, rounded up to 36.
            weekTextHeight = (float) Math.ceil(fm.descent - fm.ascent);
            postInvalidate();
        }
    }

    public void notifyColorDataChanged() {
        style = Utils.getWeekShowStyle();
        weekdayColor = Utils.getThemeColor();
        weekPaint.setColor(weekdayColor);
        // The AND keeps the theme color's RGB and caps its alpha at 0x88, so an opaque theme color
        // gives a line of about half opacity.
        bottomLinePaint.setColor(weekdayColor & 0x88ffffff);
        postInvalidate();
    }

    private void init() {
        // 设置背景色为透明
        setBackgroundColor(Color.TRANSPARENT);
        // 周标题颜色
        weekColor = getResources().getColor(R.color.main_month_item_week_text_color);
        weekdayColor = Utils.getThemeColor();
        // 周标题画笔初始化设置
        weekPaint = new Paint();
        weekPaint.setAntiAlias(true);
        weekPaint.setTextAlign(Paint.Align.CENTER);
        weekPaint.setColor(weekColor);
        weekPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_month_item_week_text));
        weekPaint.setTypeface(getTypeface());
        Paint.FontMetrics fm = weekPaint.getFontMetrics();
        weekTextHeight = (float) Math.ceil(fm.descent - fm.ascent);

        // bottom line
        bottomLinePaint = new Paint();
        bottomLinePaint.setAntiAlias(true);
        bottomLinePaint.setStrokeWidth(com.dalritec.bquick.util.Utils.dp2px(getContext(), 0.5f));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        final int COL = 7;
        // 每列中日期单元的宽度
        int itemWidth = getWidth() / COL;
        // Integer division can leave up to six pixels unused, and sx splits them evenly on both
        // sides; a width of 1080 gives itemWidth 154, columns covering 1078 and sx 1.
        int sx = (getWidth() - itemWidth * COL) / 2;
        // With CENTER alignment each x is the middle of its column; the baseline sits half the
        // text height below the view's vertical middle.
        for (int j = 0; j < COL; j++) {
            // 获得周标题
            String title = getWeekTitle(j);
            // 居中绘制
            canvas.drawText(title, sx + itemWidth * j + itemWidth / 2,
                    (int) ((getHeight() + weekTextHeight) / 2), weekPaint);
        }

        // bottom line
        canvas.drawLine(0, getHeight() - 8, getWidth(), getHeight() - 8, bottomLinePaint);
    }

    /** 获得对应的列的周标题 */
    private String getWeekTitle(int index) {
        String title;
        // Any style other than STYLE_FIRST_MONDAY, including unknown values, falls through to the
        // Sunday-first order; in either order an index outside 0 to 6 gives an empty string.
        switch (style) {
            case STYLE_FIRST_MONDAY:
                switch (index) {
                    case 0: title = "一"; break;
                    case 1: title = "二"; break;
                    case 2: title = "三"; break;
                    case 3: title = "四"; break;
                    case 4: title = "五"; break;
                    case 5: title = "六"; break;
                    case 6: title = "日"; break;
                    default:
                        title = "";
                        break;
                }
                break;
            case STYLE_FIRST_SUNDAY:
            default:
                switch (index) {
                    case 0: title = "日"; break;
                    case 1: title = "一"; break;
                    case 2: title = "二"; break;
                    case 3: title = "三"; break;
                    case 4: title = "四"; break;
                    case 5: title = "五"; break;
                    case 6: title = "六"; break;
                    default:
                        title = "";
                        break;
                }
                break;
        }
        return title;
    }
}
