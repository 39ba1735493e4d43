/*
 * Builds three ListViews once, in the constructor, each bound to its own inner list adapter, and
 * hands them to a ViewPager as pages 0, 1 and 2. setReminds sends each of the three lists to its
 * page's adapter, which copies the items and redraws its list. The pages live as long as the
 * adapter. instantiateItem only attaches an existing ListView and destroyItem only detaches it, so
 * swiping never rebuilds a page.
 */
package com.dalritec.bqcalendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The three pages of a RemindsActivity: future reminders, expired reminders and notes, each a list
 * whose rows show the time, then the title and content.
 */
public class RemindsPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * The index is the page position: 0 for future, 1 for expired and 2 for notes, the same order
     * setReminds uses.
     */
    private ListView[] pages = new ListView[3];
    private RemindListAdapter[] adapters = new RemindListAdapter[3];

    /**
     * activity is the page that holds the pager; the lists are built in context.
     */
    public RemindsPagerAdapter(Context context, RemindsActivity activity) {
        this.context = context;
        for (int i = 0; i < pages.length; i++) {
            adapters[i] = new RemindListAdapter();
            pages[i] = new ListView(context);
            pages[i].setAdapter(adapters[i]);
        }
    }

    public void setReminds(List<BqRemindManager.Remind> futureReminds,
                           List<BqRemindManager.Remind> expiredReminds,
                           List<BqRemindManager.Remind> noteReminds) {
        adapters[0].setReminds(futureReminds);
        adapters[1].setReminds(expiredReminds);
        adapters[2].setReminds(noteReminds);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ListView itself as the page key, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same ListView is reused for its position. destroyItem must have removed it before it
        // is added again, or addView throws because the view still has a parent.
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 一页提醒/记事列表
     */
    private class RemindListAdapter extends BaseAdapter {
        private List<BqRemindManager.Remind> reminds = new ArrayList<BqRemindManager.Remind>();
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.M.d HH:mm");

        public void setReminds(List<BqRemindManager.Remind> reminds) {
            // Copies into the adapter's own list, so later changes to the caller's list do not
            // reach the rows until setReminds runs again. A null list empties the page.
            this.reminds.clear();
            if (reminds != null)
                this.reminds.addAll(reminds);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return reminds.size();
        }

        @Override
        public BqRemindManager.Remind getItem(int position) {
            return reminds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, because rows carry no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old text until both fields below are set again.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_detail_list_item, parent, false);
            BqRemindManager.Remind remind = getItem(position);
            TextView titleText = (TextView) convertView.findViewById(R.id.title);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            // remind.time is epoch milliseconds. With the pattern yyyy.M.d HH:mm it shows, for
            // example, as 2026.2.4 09:05: month and day are unpadded and hours run 00-23.
            titleText.setText(simpleDateFormat.format(new Date(remind.time)));
            // Content goes on a new line only when it is not empty.
            content.setText(Html.fromHtml(remind.title + (Utils.isEmpty(remind.content) ? "" :
                    "<br />" + remind.content)));
            return convertView;
        }
    }
}
