/*
 * Feeds a list view with rows that each stack a header layout above a content layout and show only
 * the one matching the row's Item. setItems copies the items and rebuilds, in the same order, a
 * separate list of the header items, which the header navigation methods walk. getView inflates
 * both layouts once per new row and rebinds them when the list recycles a row. Each Item subclass
 * fills its view through one of two abstract callbacks, and items compare equal by uuid.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BqGroupSimpleAdapter extends BaseAdapter {
    private Context context;
    private List<Item> items;
    /**
     * Header items only, in the same order as items; rebuilt on every setItems call.
     */
    private List<Item> headerItems;
    private LayoutInflater lif;
    private int headerResId;
    private int contentResId;

    public BqGroupSimpleAdapter(Context context, int headerResId, int contentResId) {
        super();
        this.context = context;
        this.items = new ArrayList<Item>();
        this.headerItems = new ArrayList<Item>();
        this.lif = LayoutInflater.from(this.context);
        this.headerResId = headerResId;
        this.contentResId = contentResId;
    }

    /**
     * Inflates a fresh, detached copy of the header layout on each call; with no parent given, the
     * layout root's layout_ attributes are not applied.
     */
    public View getHeader() {
        return lif.inflate(headerResId, null);
    }

    /**
     * Copies the elements, so later changes to the caller's list don't reach the adapter until
     * setItems runs again; a null list makes addAll throw after the old items are already cleared.
     */
    public void setItems(List<Item> items) {
        this.items.clear();
        this.items.addAll(items);
        headerItems.clear();
        for (Item item : this.items) {
            if (item.isHeader()) {
                headerItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public Item getFirstHeaderItem() {
        return headerItems.size() <= 0 ? null : headerItems.get(0);
    }

    /**
     * Gives the header listed just before the given one, or null for a null item, an item not
     * among the headers, or the first header. With headers [A, B, C], B gives A and A gives null;
     * indexOf uses equals, so the match is by uuid.
     */
    public Item getBeforeHeaderItem(Item item) {
        Item previousHeader = null;
        if (item != null) {
            int index = headerItems.indexOf(item);
            if (index != -1) {
                if (--index != -1) {
                    previousHeader = headerItems.get(index);
                }
            }
        }
        return previousHeader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return position < 0 || position >= getCount() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView;
        // A new row gets both layouts inflated into its two slots; a recycled row is cast to
        // ItemView and keeps its inflated views, so only their contents are rebound.
        if (convertView == null) {
            itemView = new ItemView(context);
            itemView.setHeader(lif.inflate(headerResId, itemView, false));
            itemView.setContent(lif.inflate(contentResId, itemView, false));
            convertView = itemView;
        } else {
            itemView = (ItemView) convertView;
        }
        Item item = items.get(position);
        // The slot not in use is set GONE, so a recycled row that last showed a header can show
        // content.
        item.updateViews(itemView.getHeader(), itemView.getContent());
        return convertView;
    }

    public abstract static class Item {
        protected boolean header;
        /**
         * Random per instance, so separately created items don't compare equal unless a subclass
         * copies the uuid.
         */
        protected String uuid = UUID.randomUUID().toString();

        public abstract void onUpdateHeaderView(View header);

        public abstract void onUpdateContentView(View content);

        public boolean isHeader() {
            return header;
        }

        public void setIsHeader(boolean header) {
            this.header = header;
        }

        /**
         * Does nothing unless both slots hold a view; otherwise only the callback for the active
         * slot runs before visibility is switched.
         */
        public void updateViews(View header, View content) {
            if (null == header || null == content) {
                return;
            }

            if (isHeader()) {
                onUpdateHeaderView(header);
            } else {
                onUpdateContentView(content);
            }

            header.setVisibility(isHeader() ? View.VISIBLE : View.GONE);
            content.setVisibility(!isHeader() ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean equals(Object o) {
            if (null != o && o instanceof Item) {
                Item other = (Item) o;
                return other.uuid.equals(uuid);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Depends only on uuid, as equals does, so equal items hash alike.
            int res = 37;
            res += uuid.hashCode() * 17;
            return res;
        }
    }

    /**
     * Each FrameLayout slot holds at most one child, set through setHeader or setContent.
     */
    final class ItemView extends LinearLayout {

        private FrameLayout header;
        private FrameLayout content;

        public ItemView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            header = new FrameLayout(context);
            content = new FrameLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(lp);
            addView(header);

            LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(contentLp);
            addView(content);
        }

        public View getHeader() {
            // Null when no child was set, which makes Item.updateViews skip the row.
            return (header.getChildCount() > 0 ? header.getChildAt(0) : null);
        }

        public View getContent() {
            return (content.getChildCount() > 0 ? content.getChildAt(0) : null);
        }

        /**
         * Replaces any earlier child; null only empties the slot. The child gets full width and
         * its own height.
         */
        public void setHeader(View header) {
            this.header.removeAllViews();
            if (null != header) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                header.setLayoutParams(lp);
                this.header.addView(header);
            }
        }

        public void setContent(View content) {
            this.content.removeAllViews();
            if (null != content) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                content.setLayoutParams(lp);
                this.content.addView(content);
            }
        }
    }
}
