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

/**
 * Two scrolling columns, hours (00-23) on the left and minutes (00-59) on the right, each half this
 * view's width, with a colon drawn between them. The mask is added last so it covers both columns.
 */
public class BqTimePicker extends RelativeLayout {
    private ItemView hourView;
    private ItemView minuteView;
    private Paint itemPaint;
    private float itemTextHeight;

    public BqTimePicker(Context context) {
        super(context);
        init(context);
    }

    public BqTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 设置数字颜色
     * @param color 颜色
     */
    public void setTextColor(int color) {
        // One paint draws the colon and both columns' rows.
        if (itemPaint != null) itemPaint.setColor(color);
        if (hourView != null) hourView.postInvalidate();
        if (minuteView != null) minuteView.postInvalidate();
        postInvalidate();
    }

    /**
     * 获取选中的时间
     * @return HH:mm
     */
    public String getTime() {
        // Items are two-digit strings, so this gives "08:05" and the like.
        return String.format("%s:%s", hourView.getSelectItem(), minuteView.getSelectItem());
    }

    /**
     * 设置显示时间
     * @param time HH:mm
     */
    public void setTime(String time) {
        if (time != null) {
            // Input that does not split into exactly two parts is ignored; the selection is
            // applied later by each column's retry loop.
            String[] sp = time.split(":");
            if (sp.length == 2) {
                hourView.setSelectItem(sp[0]);
                minuteView.setSelectItem(sp[1]);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each column takes half the width offered, set before the children are measured so the
        // first layout already has them.
        final int w = MeasureSpec.getSize(widthMeasureSpec) / 2;
        if (w > 0) {
            hourView.getLayoutParams().width = w;
            minuteView.getLayoutParams().width = w;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Same baseline as the middle rows' digits.
        float x = getWidth() / 2, y = getHeight() / 2 + itemTextHeight / 3.5f;
        canvas.drawText(":", x, y, itemPaint);
    }

    private static String[] twoDigitItems(int count) {
        String[] items = new String[count];
        for (int i=0; i<count; i++) {
            items[i] = String.format("%02d", i);
        }
        return items;
    }

    private void init(Context context) {
        // A ViewGroup skips onDraw unless this is cleared, and onDraw is what draws the colon.
        setWillNotDraw(false);

        int height = Utils.dp2px(context, 60);
        setMinimumHeight(height);

        itemPaint = new Paint();
        itemPaint.setAntiAlias(true);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setTextSize(Utils.dp2px(context, 21));
        itemPaint.setColor(0xffff4444);
        Paint.FontMetrics fm = itemPaint.getFontMetrics();
        itemTextHeight = (float) Math.ceil(fm.descent - fm.ascent);

        RelativeLayout.LayoutParams lpHour = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        lpHour.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        hourView = new ItemView(context);
        hourView.setShowItems(twoDigitItems(24));
        hourView.setLayoutParams(lpHour);
        addView(hourView);

        RelativeLayout.LayoutParams lpMinute = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        lpMinute.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        minuteView = new ItemView(context);
        minuteView.setShowItems(twoDigitItems(60));
        minuteView.setLayoutParams(lpMinute);
        addView(minuteView);

        RelativeLayout.LayoutParams lpMask = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        FrameLayout mask = new FrameLayout(context);
        mask.setLayoutParams(lpMask);
        mask.setBackgroundResource(R.drawable.ic_time_mask);
        addView(mask);
    }

    private class ItemView extends BqScrollView implements BqScrollView.OnScrollListener {
        private ItemDraw itemDraw;
        private String setTime = "";
        private boolean setScrolled = true;
        /**
         * Retries the pending selection every 15 ms until it lands. Row height stays 0 and
         * scrolling is clamped until the column has been measured.
         */
        private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == -869) {
                    if (!setScrolled) {
                        selectItem();
                        handler.sendMessageDelayed(handler.obtainMessage(-869), 15);
                    }
                }
            }
        };

        public ItemView(Context context) {
            super(context);
            setOverScrollMode(BqListView.OVER_SCROLL_NEVER);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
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
            // A time set but not yet scrolled to (the column not laid out yet) is still the
            // selection.
            if (!setScrolled) return setTime;
            // Truncates the scroll offset to a row index. The offset is a multiple of the row
            // height once snapped.
            int pos = (int)(getScrollY() / (float)itemDraw.getItemHeight());
            return itemDraw.getShowItems()[pos];
        }

        public void setSelectItem(String item) {
            // Clearing this flag starts the handler loop, which stops only when selectItem sets it
            // again.
            setScrolled = false;
            setTime = item;
            handler.sendMessageDelayed(handler.obtainMessage(-869), 15);
        }

        private void selectItem() {
            if (!setScrolled) {
                String[] showMins = itemDraw.getShowItems();
                // An item that is not in the list selects row 0.
                int showMinIndex = 0;
                for (int i=0; i<showMins.length; i++) {
                    if (showMins[i].equals(setTime)) {
                        showMinIndex = i;
                        break;
                    }
                }

                float itemHeight = itemDraw.getItemHeight();
                int toScroll = (int)(showMinIndex * itemHeight);
                scrollTo(0, toScroll);
                // Stops only once rows have a height and the scroll was not clamped. Otherwise the
                // next tick tries again.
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
            // Snaps to the nearest row. Example: with row height 96 and scrollY 150, pos is 1 and
            // the remainder 54 is more than 48, so pos becomes 2 and the view scrolls to 192.
            int pos = (int)(scrollY / (float)itemDraw.getItemHeight());
            float h = scrollY % itemDraw.getItemHeight();
            pos += (h > itemDraw.getItemHeight() / 2.0f ? 1 : 0);
            shouldScroll = (int)((pos) * itemDraw.getItemHeight());
            smoothScrollTo(0, shouldScroll);
        }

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
                postInvalidate();
            }

            public int onParentHeightUpdated(int parentHeight) {
                // A row is 2/5 of the column, and drawTop centres one row. Example: a parent of
                // 240 gives itemHeight 96 and drawTop 72.
                itemHeight = parentHeight * 1 / 2.5f;
                drawTop = (parentHeight - itemHeight) / 2.0f;
                drawOffset = drawTop + itemTextHeight / 1.20f;
                // Adds a drawTop gap above and below all rows, so scroll offset n * itemHeight
                // puts row n in the middle band. Example: 12 months at 240 gives 72*2 + 96*12 =
                // 1296.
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
                        float y = drawOffset + itemHeight * i;
                        canvas.drawText(showItems[i], x, y, itemPaint);
                    }
                }
            }
        }
    }
}
