/*
 * Builds one list row per month taken from MonthDataHelper's shared month list, in one of two
 * layouts fixed at construction. In select-date mode a row holds a month and year header, a
 * weekday strip and a MonthView. That MonthView is filled with the shared selected date, lunar
 * data and that month's reminders. Otherwise the row is a FlowMonthPageView that is just handed
 * its month item. Count and items are read from the helper on every call, so notifyDataSetChanged
 * picks up changes to the shared list.
 */
package com.dalritec.bqcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.FlowMonthPageView;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;
import com.dalritec.bquick.BqRemindManager;

public class FlowMonthPageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Fixed for the adapter's life, so every recycled convertView has the layout and holder fields
     * this mode expects.
     */
    private boolean isSelectDate;

    public FlowMonthPageAdapter(Context context) {
        this(context, false);
    }

    public FlowMonthPageAdapter(Context context, boolean isSelectDate) {
        this.context = context;
        this.isSelectDate = isSelectDate;
    }

    @Override
    public int getCount() {
        return MonthDataHelper.getMonthData().size();
    }

    @Override
    public MonthDataHelper.MonthItem getItem(int position) {
        return MonthDataHelper.getMonthData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (isSelectDate) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_main_month_content_calendar, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
                viewHolder.weekTitleView = (MonthWeekTitleView) convertView.findViewById(R.id.week);
                viewHolder.monthView = (MonthView) convertView.findViewById(R.id.items);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_main_month_content, null);
                viewHolder.flowMonthPageView = (FlowMonthPageView) convertView;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MonthDataHelper.MonthItem item = getItem(position);
        if (isSelectDate) {
            int year = item.getYear();
            // getMonth is zero-based, so one is added for display, and single digits get a leading
            // zero: 8 becomes 9 and shows as "09", while 11 shows as "12".
            int month = item.getMonth() + 1;
            String yearString = String.format("%d", year);
            String monthString = String.format(month < 10 ? "0%d" : "%d", month);
            viewHolder.title.setText(monthString);
            // Colors are set on every bind, so recycled rows pick up a changed theme color after
            // notifyDataSetChanged.
            viewHolder.title.setTextColor(Utils.getThemeColor());
            viewHolder.subTitle.setText(yearString);
            viewHolder.subTitle.setTextColor(Utils.getThemeColor());
            viewHolder.weekTitleView.notifyColorDataChanged();
            viewHolder.monthView.setOnItemClickListener(MonthDataHelper.getItemClickListener());
            // The MonthView's current lunar data goes to the helper, and whatever the helper
            // returns replaces it.
            viewHolder.monthView.setLunars(MonthDataHelper.updateItemLunarFromFile(item, viewHolder.monthView.getLunars()));
            // Passes the row's year and zero-based month together with the shared selected year,
            // month and day.
            viewHolder.monthView.setDate(item.getYear(), item.getMonth(), MonthDataHelper.getSelectedYear(), MonthDataHelper.getSelectedMonth(), MonthDataHelper.getSelectedDay());
            viewHolder.monthView.setReminds(BqRemindManager.getInstance().getReminds(item.getYear(), item.getMonth()));
            viewHolder.monthView.notifyColorDataChanged();
        } else {
            viewHolder.flowMonthPageView.setMonthItem(item);
            viewHolder.flowMonthPageView.checkMonthPageState(true);
        }
        return convertView;
    }

    /**
     * Only the fields for the adapter's mode are set: flowMonthPageView in flow mode, and the
     * other four in select-date mode.
     */
    public final static class ViewHolder {
        public FlowMonthPageView flowMonthPageView;

        public TextView title;
        public TextView subTitle;
        public MonthWeekTitleView weekTitleView;
        public MonthView monthView;
    }
}
