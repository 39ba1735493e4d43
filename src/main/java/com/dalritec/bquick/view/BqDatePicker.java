/*
 * Two side-by-side scrolling columns of strings, the left defaulting to years and the right to
 * months, with a separator drawn between them and a full-width mask drawable laid over both. The
 * selection is read and written as one "left.right" string. Each column is an ItemView scroller
 * holding a single tall ItemDraw that paints every row, and one shared Paint colours the rows and
 * the separator. Row geometry comes from the column's measured height, so a selection set before
 * layout stays pending and a handler retries it until the column can scroll there. When a column
 * reports its scroll completed, it snaps to the nearest whole row, and the row at its scroll
 * offset is the selection.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.bquick.R;
import com.dalritec.bquick.util.Utils;

public class BqDatePicker extends RelativeLayout {
    private ItemView yearView;
    private ItemView monthView;
    private Paint itemPaint;
    /**
     * Full line height of itemPaint (descent minus ascent, rounded up), used to place the
     * baselines of both the separator and the rows.
     */
    private float itemTextHeight;
    /**
     * Only drawn by onDraw; it plays no part in getDate or setDate.
     */
    private String separator = ".";

    public BqDatePicker(Context context) {
        super(context);
        init(context);
    }

    public BqDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 设置数字颜色
     * @param color 颜色
     */
    public void setTextColor(int color) {
        // One paint draws the dot and both columns' rows, so a single colour change applies to all
        // three, but each column's rows must be invalidated on their own.
        if (itemPaint != null) itemPaint.setColor(color);
        if (yearView != null) yearView.itemDraw.postInvalidate();
        if (monthView != null) monthView.itemDraw.postInvalidate();
        postInvalidate();
    }

    /**
     * 设置年张年范围
     * @param startYear 开始年
     * @param yearCount 显示年数量
     */
    public void setYearRange(int startYear, int yearCount) {
        // Builds consecutive years from startYear, e.g. (2000, 3) gives "2000", "2001", "2002"; a
        // count of 0 gives an empty column and a negative count throws NegativeArraySizeException.
        String[] items = new String[yearCount];
        for (int i=0; i<yearCount; i++) {
            items[i] = String.valueOf(startYear+i);
        }
        yearView.setShowItems(items);
    }

    /**
     * 设置两列的显示项和中间的分隔符
     */
    protected void setColumns(String[] leftItems, String[] rightItems, String separator) {
        yearView.setShowItems(leftItems);
        monthView.setShowItems(rightItems);
        this.separator = separator;
    }

    /**
     * 获取选中的日期
     * @return 返回选中日期
     */
    public String getDate() {
        // A column whose scroll has not landed yet reports its pending item, otherwise the row at
        // its offset; e.g. year row 2 of 1900–1905 and month row 4 give "1902.05".
        return String.format("%s.%s", yearView.getSelectItem(), monthView.getSelectItem());
    }

    /**
     * 设置显示日期
     * @param date yyyy.MM
     */
    public void setDate(String date) {
        if (date != null) {
            // Splits on a literal dot, and input without exactly two parts is ignored. A part
            // matching no row sends that column to its first row, so "2020.5" against the
            // zero-padded months lands on "01".
            String[] sp = date.split("\\.");
            if (sp.length == 2) {
                yearView.setSelectItem(sp[0]);
                monthView.setSelectItem(sp[1]);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each column takes half the width offered, set before the children are measured so the
        // first layout already has them.
        final int w = MeasureSpec.getSize(widthMeasureSpec) / 2;
        RelativeLayout.LayoutParams yearParams = (RelativeLayout.LayoutParams) yearView.getLayoutParams();
        yearParams.width = w;
        RelativeLayout.LayoutParams monthParams = (RelativeLayout.LayoutParams) monthView.getLayoutParams();
        monthParams.width = w;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Horizontally centred, with the baseline itemTextHeight/3.5 below the vertical centre;
        // e.g. a 63 px line height lowers it by 18 px, so the glyph sits near the middle band.
        float x = getWidth() / 2, y = getHeight() / 2 + itemTextHeight / 3.5f;
        canvas.drawText(separator, x, y, itemPaint);
    }

    private void init(Context context) {
        // RelativeLayout skips onDraw by default, and without this the separator would never be
        // painted.
        setWillNotDraw(false);

        // 60 dp is both the minimum height and the fixed height of each column and the mask, so
        // all row geometry derives from it.
        int height = Utils.dp2px(context, 60);
        setMinimumHeight(height);

        itemPaint = new Paint();
        itemPaint.setAntiAlias(true);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setTextSize(Utils.dp2px(context, 21));
        itemPaint.setColor(0xffff4444);
        Paint.FontMetrics fm = itemPaint.getFontMetrics();
        itemTextHeight = (float) Math.ceil(fm.descent - fm.ascent);

        RelativeLayout.LayoutParams lpYear = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        lpYear.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        yearView = new ItemView(context);
        // Placeholder years until setYearRange or setColumns replaces them.
        yearView.setShowItems(new String[]{"1900","1901","1902","1903","1904","1905"});
        yearView.setLayoutParams(lpYear);
        addView(yearView);

        RelativeLayout.LayoutParams lpMonth = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        lpMonth.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        monthView = new ItemView(context);
        monthView.setShowItems(new String[]{"01","02","03","04","05","06","07","08","09","10","11","12"});
        monthView.setLayoutParams(lpMonth);
        addView(monthView);

        // Added last so it draws above both columns, spanning the full width at the same height.
        RelativeLayout.LayoutParams lpMask = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        FrameLayout mask = new FrameLayout(context);
        mask.setLayoutParams(lpMask);
        mask.setBackgroundResource(R.drawable.ic_time_mask);
        addView(mask);
    }

    /**
     * One column: scrolling moves the tall ItemDraw under a fixed window, and an offset of index ×
     * row height puts row index in the window's middle band.
     */
    private class ItemView extends BqScrollView implements BqScrollView.OnScrollListener {
        private ItemDraw itemDraw;
        private String pendingItem = "";
        /**
         * True once the pending item has been scrolled to; while false, getSelectItem reports
         * pendingItem and the retry loop runs.
         */
        private boolean setScrolled = true;
        /**
         * Retries the pending selection every 15 ms until it lands. Row height stays 0 and
         * scrolling is clamped until the column has been measured; an unmeasured column stops
         * retrying, and its next measure starts the retries again.
         */
        private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // -869 tags the retry message so onMeasure can tell whether one is already queued.
                if (msg.what == -869) {
                    if (!setScrolled) {
                        selectItem();
                        if (!setScrolled && itemDraw.getItemHeight() > 0) handler.sendMessageDelayed(handler.obtainMessage(-869), 15);
                    }
                }
            }
        };

        public ItemView(Context context) {
            super(context);
            setOverScrollMode(BqListView.OVER_SCROLL_NEVER);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            // The column listens to its own scrolls so it can snap to a row when one completes.
            setOnScrollListener(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            itemDraw = new ItemDraw(context);
            itemDraw.setLayoutParams(lp);
            addView(itemDraw);
        }

        public void setShowItems(String[] items) {
            itemDraw.setShowItems(items);
        }

        public String getSelectItem() {
            // An item set but not yet scrolled to (the column not laid out yet) is still the
            // selection.
            if (!setScrolled) return pendingItem;
            // Truncating division; after a snap the offset is a whole multiple of the row height,
            // e.g. 120 / 60 gives row 2.
            int pos = (int)(getScrollY() / (float)itemDraw.getItemHeight());
            return itemDraw.getShowItems()[pos];
        }

        public void setSelectItem(String item) {
            // Clearing this flag starts the handler loop, which stops when selectItem sets it again
            // or while the column has not been measured.
            setScrolled = false;
            pendingItem = item;
            handler.sendMessageDelayed(handler.obtainMessage(-869), 15);
        }

        private void selectItem() {
            if (!setScrolled) {
                String[] items = itemDraw.getShowItems();
                int itemIndex = 0;
                // Linear search by equals; an item not present leaves index 0.
                for (int i=0; i<items.length; i++) {
                    if (items[i].equals(pendingItem)) {
                        itemIndex = i;
                        break;
                    }
                }

                float itemHeight = itemDraw.getItemHeight();
                int toScroll = (int)(itemIndex * itemHeight);
                scrollTo(0, toScroll);
                // Comparing the requested and actual offsets shows whether the scroll was cut
                // short because the rows were not tall enough yet; a zero row height never counts
                // as landed, since every index would map to offset 0.
                if (itemHeight > 0 && toScroll == getScrollY()) setScrolled = true;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Row geometry depends on this column's height, so it is recomputed after every
            // measure, and the rows are measured again at their new height.
            itemDraw.onParentHeightUpdated(getMeasuredHeight());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Restarts a retry loop that stopped while the column was unmeasured, and the
            // hasMessages check keeps a second loop from starting.
            if (!setScrolled && !handler.hasMessages(-869)) handler.sendMessageDelayed(handler.obtainMessage(-869), 15);
        }

        @Override
        public void onScroll(int l, int t) {
            // Nothing todo.
        }

        @Override
        public void onScrollCompleted(int l, int t) {
            // 停止滚动后计算最终停止位置（选中整数位置）
            int shouldScroll = 0;
            int scrollY = getScrollY();
            // Rounds to the nearest row: with 60 px rows, offset 100 gives row 1 with remainder
            // 40, past half, so it snaps to row 2 at 120; offset 85 gives remainder 25 and stays
            // at row 1, offset 60.
            int pos = (int)(scrollY / (float)itemDraw.getItemHeight());
            float remainder = scrollY % itemDraw.getItemHeight();
            pos += (remainder > itemDraw.getItemHeight() / 2.0f ? 1 : 0);
            shouldScroll = (int)((pos) * itemDraw.getItemHeight());
            smoothScrollTo(0, shouldScroll);
        }

        /**
         * Paints every row itself instead of holding text, and its height is set explicitly so the
         * enclosing scroller has room for all rows.
         */
        private class ItemDraw extends TextView {
            private String[] showItems;
            private float drawTop;
            private float itemHeight;
            private float drawOffset;
            private int height;

            public ItemDraw(Context context) {
                super(context);
            }

            public float getItemHeight() {
                return itemHeight;
            }

            public float getDrawTop() {
                return drawTop;
            }

            public String[] getShowItems() {
                return showItems;
            }

            public void setShowItems(String[] items) {
                this.showItems = items;
                // The column height follows the row count, so the rows are measured again.
                requestLayout();
                postInvalidate();
            }

            public int onParentHeightUpdated(int parentHeight) {
                // Row height is the column height / 2.5, with equal padding above and below so the
                // first and last rows can reach the middle. E.g. a 150 px column gives 60 px rows
                // and 45 px padding, and 12 months make 45·2 + 60·12 = 810 px, scrollable to 660 =
                // 11·60 for the last row; with no items the height is just the padding.
                itemHeight = parentHeight * 1 / 2.5f;
                drawTop = (parentHeight - itemHeight) / 2.0f;
                // Baseline of the first row: the top of its band plus the line height / 1.2.
                drawOffset = drawTop + itemTextHeight / 1.20f;
                height = (int)(drawTop * 2.0f + itemHeight * (showItems != null ? showItems.length : 0));
                setHeight(height);
                return height;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (showItems != null) {
                    for (int i=0; i<showItems.length; i++) {
                        float x = getWidth() / 2;
                        // Each row's baseline is the first one shifted down by whole row heights.
                        float y = drawOffset + itemHeight * i;
                        canvas.drawText(showItems[i], x, y, itemPaint);
                    }
                }
            }
        }
    }
}
