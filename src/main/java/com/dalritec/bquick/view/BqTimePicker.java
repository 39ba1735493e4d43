/*
 * Reuses BqDatePicker's two-column picker for time: it fills the columns with hours and minutes,
 * and it converts between the dotted text BqDatePicker uses and the HH:mm form its callers use.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * BqDatePicker's two scrolling columns as hours (00-23) and minutes (00-59), with a colon drawn
 * between them.
 */
public class BqTimePicker extends BqDatePicker {

    public BqTimePicker(Context context) {
        super(context);
        init();
    }

    public BqTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 获取选中的时间
     * @return HH:mm
     */
    public String getTime() {
        // Every '.' in getDate's text becomes ':'.
        return getDate().replace('.', ':');
    }

    /**
     * 设置显示时间
     * @param time HH:mm
     */
    public void setTime(String time) {
        if (time != null) {
            // A null time is ignored and the current selection stays.
            setDate(time.replace(':', '.'));
        }
    }

    private void init() {
        String[] hours = new String[24];
        String[] minutes = new String[60];
        // One loop fills both arrays, and only indexes 0-23 also go into hours. %02d pads each
        // number to two digits, so 7 becomes "07".
        for (int i = 0; i < 60; i++) {
            if (i < 24) hours[i] = String.format("%02d", i);
            minutes[i] = String.format("%02d", i);
        }
        setColumns(hours, minutes, ":");
    }
}
