/*
 * Shows swipeable pages in a ViewPager, each letting the user drill into a tree of titled items
 * through side-by-side list columns, one per tree level. setPagerItems turns each PagerItem into a
 * PagerItemView whose column count is the tree's depth; only the first column starts filled.
 * Tapping an item fills the next column with its sub-items or, for a leaf, hands the titles picked
 * from the first column down to the OnFilterSelectedListener. Every page sizes its columns from
 * the width and height fields, which the outer view updates in onMeasure and onDraw.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BqLevelFilterView extends RelativeLayout {
    /**
     * Last known size of this view; every PagerItemView reads these to size its columns.
     */
    private int width = 0;
    private int height = 0;
    private ViewPager contentPager;
    private ContentPagerAdapter contentPagerAdapter;
    private ArrayList<PagerItemView> pages;
    private OnFilterSelectedListener onFilterSelectedListener;

    public BqLevelFilterView(Context context) {
        super(context);
        init(context);
    }

    public BqLevelFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqLevelFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Read at tap time, so it may be set before or after the pages.
     */
    public void setOnFilterSelectedListener(OnFilterSelectedListener onFilterSelectedListener) {
        this.onFilterSelectedListener = onFilterSelectedListener;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        if (contentPager != null) {
            contentPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    public void setCurrentItem(int current, boolean smoothScroll) {
        if (contentPager != null) {
            contentPager.setCurrentItem(current, smoothScroll);
        }
    }

    public int getCurrentItem() {
        return contentPager != null ? contentPager.getCurrentItem() : -1;
    }

    /**
     * Rebuilds every page view and installs a new adapter, so all selections are lost; null or no
     * items leaves the pager empty.
     */
    public void setPagerItems(PagerItem... items) {
        pages.clear();
        if (items != null && items.length > 0) {
            for (PagerItem item : items) {
                PagerItemView pagerItemView = new PagerItemView(getContext());
                pagerItemView.setPagerItem(item);
                pages.add(pagerItemView);
            }
        }
        contentPagerAdapter = new ContentPagerAdapter();
        contentPager.setAdapter(contentPagerAdapter);
    }

    /**
     * Empties each page's selected path. No list is refreshed here, so highlights change only when
     * the lists next redraw.
     */
    public void cleanSelected() {
        for (PagerItemView view : pages) {
            view.cleanSelected();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight still report the size from the last layout here, not the one
        // being measured.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Catches a size change after layout and resizes every page's columns to it.
        if (width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            for (PagerItemView item : pages) {
                item.measure();
            }
        }
    }

    private void init(Context context) {
        pages = new ArrayList<PagerItemView>();
        setBackgroundColor(0x00FFFFFF);
        contentPager = new ViewPager(context);
        contentPager.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(contentPager);
    }

    /**
     * One page: a tag and the top-level list of an item tree, with the tree's depth cached in
     * maxLevel each time the list is set.
     */
    public static class PagerItem {
        private String tag;
        private ArrayList<Item> items = new ArrayList<Item>();
        private int maxLevel;

        public PagerItem() {
            this.tag = "";
        }

        public PagerItem(String tag, ArrayList<Item> items) {
            setTag(tag);
            setItems(items);
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Returned as held; adding to it or to its sub-lists does not update maxLevel until
         * setItems runs again.
         */
        public ArrayList<Item> getItems() {
            return items;
        }

        /**
         * A non-null list is kept without copying. Null clears whatever list is held, which after
         * an earlier call is that caller's own list.
         */
        public void setItems(ArrayList<Item> items) {
            if (items == null) {
                this.items.clear();
            } else {
                this.items = items;
            }
            checkMaxLevel();
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        /**
         * An empty or null list gives 0. Otherwise it is the depth of the tree: 1, plus one for
         * each level of sub-lists along the deepest path. A top list whose items hold only leaf
         * sub-items gives 2.
         */
        private void checkMaxLevel() {
            maxLevel = 0;
            if (items != null && items.size() > 0) {
                ++maxLevel;
                maxLevel(items);
            }
        }

        /**
         * For A with sub-item B, B with sub-item C, and leaf D beside A: the call on [C] leaves 1,
         * the call on [B] returns 2, and the top list returns 3, so the page shows three columns.
         */
        private void maxLevel(ArrayList<Item> items) {
            if (items != null && items.size() > 0) {
                boolean has = false;
                // Each sub-list is counted from this list's level; the deepest one is kept.
                int base = maxLevel, deepest = maxLevel;
                for (Item item : items) {
                    if (item.hasSubItem()) {
                        has = true;
                        maxLevel = base;
                        maxLevel(item.getSubItems());
                        deepest = Math.max(deepest, maxLevel);
                    }
                }
                maxLevel = deepest;
                if (has) {
                    ++maxLevel;
                }
            }
        }
    }

    /**
     * A tree node whose title is both its label and the value reported on selection; isSelected is
     * rewritten from the page's path whenever its row is drawn.
     */
    public static class Item {
        private int iconResId;
        private String title;
        private ArrayList<Item> subItems;
        private boolean isSelected;

        public Item() {
            title = "";
            subItems = new ArrayList<Item>();
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public ArrayList<Item> getSubItems() {
            return subItems;
        }

        /**
         * Same rule as PagerItem.setItems: kept without copying, or the held list is cleared on
         * null.
         */
        public void setSubItems(ArrayList<Item> subItems) {
            if (subItems == null) {
                this.subItems.clear();
            } else {
                this.subItems = subItems;
            }
        }

        public void appendSubItem(Item item) {
            if (item != null) {
                if (subItems == null) {
                    subItems = new ArrayList<Item>();
                }
                subItems.add(item);
            }
        }

        public boolean hasSubItem() {
            return subItems != null && subItems.size() > 0;
        }
    }

    /**
     * Receives the titles picked on one page, ordered from the first column to the leaf's column.
     */
    public static interface OnFilterSelectedListener {
        public abstract void onFilterSelected(String... tags);
    }

    class ContentPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * The page view itself is the key, matched by identity in isViewFromObject, and it is
         * inserted at the front of the container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            page.setLayoutParams(lp);
            container.addView(page, 0);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is taken from the key, since pages may have been replaced since.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds level ListView columns, each followed by a FrameLayout separator, and the titles
     * picked so far, one per column from the left.
     */
    class PagerItemView extends LinearLayout implements AdapterView.OnItemClickListener {
        private ArrayList<ListView> listViews;
        private ArrayList<String> selected;
        /**
         * Depth of the page's tree, which is also the number of columns.
         */
        private int level;

        public PagerItemView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            listViews = new ArrayList<ListView>();
            selected = new ArrayList<String>();
        }

        public void cleanSelected() {
            selected.clear();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measure();
        }

        /**
         * Sizes children from the outer view's width and height, not this page's own. With width
         * 720 and level 3, each list gets 720 / 3 - 2 = 238 pixels, so three lists and three
         * 1-pixel separators take 717. Nothing happens until setPagerItem sets a positive level.
         */
        public void measure() {
            if (level > 0) {
                int listWidth = (width / level - ((level - 1))
                        );
                for (int i = 0; i < getChildCount(); ++i) {
                    View view = getChildAt(i);
                    if (view instanceof ListView) {
                        LayoutParams lp = new LayoutParams(
                                listWidth, height);
                        view.setLayoutParams(lp);
                    } else if (view instanceof FrameLayout) {
                        LayoutParams lp = new LayoutParams(1,
                                height);
                        view.setLayoutParams(lp);
                    }
                }
            }
        }

        /**
         * Starts from no views and an empty path; a null item or an empty tree leaves the page
         * blank.
         */
        public void setPagerItem(PagerItem item) {
            removeAllViews();
            listViews.clear();
            selected.clear();
            if (item != null) {
                level = item.getMaxLevel();
                if (level > 0) {
                    for (int i = 0; i < level; ++i) {
                        ListView list = new ListView(getContext());
                        // Deeper columns get their items only when a parent item is tapped.
                        if (i == 0) {
                            ItemAdapter adapter = new ItemAdapter(item.getItems());
                            list.setAdapter(adapter);
                        }
                        list.setOnItemClickListener(this);
                        list.setDivider(new ColorDrawable(0xFFEFEFEF));
                        list.setDividerHeight(2);
                        list.setCacheColorHint(0x00000000);
                        list.setBackgroundColor(0x00000000);
                        addView(list);
                        listViews.add(list);

                        FrameLayout line = new FrameLayout(getContext());
                        line.setBackgroundColor(0xFFCCCCCC);
                        addView(line);
                    }
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Finds the tapped column by identity; its index is the level the tap belongs to.
            int atLevel = 0;
            ListView atListView = null;
            for (ListView listView : listViews) {
                atListView = listView;
                if (listView == parent) {
                    break;
                }
                ++atLevel;
            }

            // Deeper columns are emptied, since they showed the children of an earlier choice in
            // this column or one to its left.
            for (int i = (atLevel + 1); i < level; ++i) {
                listViews.get(i).setAdapter(null);
            }
            // A tap in a column starts the path anew from that column.
            while (selected.size() > atLevel) {
                selected.remove(selected.size() - 1);
            }

            if (atListView != null) {
                ItemAdapter adapter = (ItemAdapter) atListView.getAdapter();
                Item item = adapter.getItem(position);
                // Removing before adding keeps each title once. If the same title was picked in an
                // earlier column, that entry goes: with path [Food], tapping Food in column 1
                // gives [Food].
                selected.remove(item.getTitle());
                selected.add(item.getTitle());
                // Redraws the column so the grey highlight follows the new path.
                adapter.notifyDataSetChanged();
                if (item.hasSubItem()) {
                    // This column exists: an item with sub-items in column atLevel means the tree
                    // is at least atLevel + 2 deep, and level is that depth.
                    ListView subListView = listViews.get(atLevel + 1);
                    ItemAdapter subAdapter = new ItemAdapter(item.getSubItems());
                    subListView.setAdapter(subAdapter);
                    subListView.setOnItemClickListener(this);
                } else if (onFilterSelectedListener != null) {
                    // Only a leaf reports; tapping Food, then Drinks, then the leaf Tea passes
                    // Food, Drinks, Tea.
                    String[] tags = new String[selected.size()];
                    for (int i = 0; i < tags.length; ++i) {
                        tags[i] = selected.get(i);
                    }
                    onFilterSelectedListener.onFilterSelected(tags);
                }
            }
        }

        /**
         * Adapter for one column, over a list taken from the tree without copying.
         */
        class ItemAdapter extends BaseAdapter {
            private ArrayList<Item> items;

            public ItemAdapter(ArrayList<Item> items) {
                this.items = new ArrayList<Item>();
                this.items = items;
            }

            public ArrayList<Item> getItems() {
                return items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Item getItem(int i) {
                return items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = new ItemView(getContext());
                }
                Item item = items.get(i);
                // Selection matches by title, so any item whose title is in the path shows as
                // selected, in whichever column it sits.
                item.setSelected(selected.contains(item.getTitle()));
                ItemView itemView = (ItemView) view;
                itemView.setBackgroundColor(item.isSelected() ? 0xFFCCCCCC : 0xFFFFFFFF);
                itemView.setIcon(item.getIconResId());
                itemView.setText(item.getTitle());
                return view;
            }

            /**
             * Rounds to the nearest pixel: at density 1.5, 48 dp is 72 + 0.5, truncated to 72,
             * while a product of 25.5 would give 26.
             */
            int dp2px(float dp) {
                final float scale = getResources().getDisplayMetrics().density;
                return (int) (dp * scale + 0.5f);
            }

            /**
             * A row 48 dp high, with a square icon at the left and text spanning the whole width;
             * the text's left padding keeps it clear of the icon.
             */
            class ItemView extends RelativeLayout {
                private ImageView icon;
                private TextView text;
                private int height;

                public ItemView(Context context) {
                    super(context);
                    setBackgroundColor(0xFFFFFFFF);
                    height = dp2px(48);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, height);
                    setLayoutParams(lp);

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(height, height);
                    icon = new ImageView(context);
                    icon.setLayoutParams(rlp);
                    addView(icon);

                    rlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    text = new TextView(context);
                    text.setLayoutParams(rlp);
                    text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    text.setTextColor(0xFF666666);
                    addView(text);
                }

                public void setIcon(int iconResId) {
                    // An id of 0 or less means no icon: the icon is cleared and the text padding
                    // shrinks to a third of the row height, 32 pixels for a 96-pixel row.
                    // Otherwise the text starts one row height in, past the square icon.
                    if (iconResId <= 0) {
                        text.setPadding((height / 3), 0, 0, 0);
                        icon.setBackgroundResource(0);
                    } else {
                        text.setPadding(height, 0, 0, 0);
                        icon.setBackgroundResource(iconResId);
                    }
                }

                public void setText(CharSequence cs) {
                    text.setText(cs);
                }
            }
        }
    }
}
