/*
 * A list with a pinned group header: a BqListView fills the view, and a header container overlays
 * its top with the adapter's header view plus a 64 dp mask below it. On each scroll, onScroll
 * compares listView.getScrolly() with the value saved on the previous call to tell the direction.
 * It then binds the right group item's data into the pinned header view and slides the container
 * up as the next group's header row approaches. Scroll events are handled here first and then
 * passed to an optional outside listener.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritec.bquick.util.Utils;

public class BqGroupListView extends RelativeLayout implements AbsListView.OnScrollListener {
    private BqListView listView;
    private BqGroupSimpleAdapter groupSimpleAdapter;
    /**
     * The item whose data currently fills the pinned header; compared by identity so the header is
     * re-bound only when the group changes.
     */
    private BqGroupSimpleAdapter.Item needUpdateItem;
    private FrameLayout header;
    private FrameLayout headerMask;
    /**
     * Value of getScrolly() at the end of the previous onScroll; the sign of the difference gives
     * the scroll direction.
     */
    private int listViewOldScrollY;
    private AbsListView.OnScrollListener onScrollListener;
    private LinearLayout headerRoot;

    public BqGroupListView(Context context) {
        super(context);
        init(context);
    }

    public BqGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqGroupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressWarnings("unused")
    public void notifyHeaderDataChanged() {
        if (needUpdateItem != null) {
            if (header != null && header.getChildCount() > 0) {
                // Re-binds the current group item to the pinned header view, for when that item's
                // data changed.
                needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
            }
        }
    }

    public void setAdapter(BqGroupSimpleAdapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(BqGroupSimpleAdapter adapter, int selectPosition) {
        groupSimpleAdapter = adapter;
        listView.setAdapter(groupSimpleAdapter);
        // Header
        header.removeAllViews();
        header.addView(groupSimpleAdapter.getHeader());
        needUpdateItem = groupSimpleAdapter.getItem(selectPosition);
        if (needUpdateItem != null) {
            needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
        }
        listView.requestFocusFromTouch();
        listView.setSelection(selectPosition);
    }

    public void setSelection(int selection) {
        // Does nothing without an adapter or for a position out of range.
        if (groupSimpleAdapter != null && selection >= 0 && selection < groupSimpleAdapter.getCount()) {
            needUpdateItem = groupSimpleAdapter.getItem(selection);
            if (needUpdateItem != null) {
                needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
            }
            // A zero-distance smooth scroll halts any fling in progress before the jump, and the
            // header container returns to rest.
            listView.smoothScrollBy(0, 0);
            listView.requestFocusFromTouch();
            listView.setSelection(selection);
            headerRoot.scrollTo(0, 0);
        }
    }

    @SuppressWarnings("unused")
    public View getHeaderView() {
        return header.getChildAt(0);
    }

    @SuppressWarnings("unused")
    public BqListView getListView() {
        return listView;
    }

    @SuppressWarnings("unused")
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    @SuppressWarnings("unused")
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    @SuppressWarnings("unused")
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    @SuppressWarnings("unused")
    public void setOnRefreshListener(BqListView.OnRefreshListener listener) {
        listView.setOnRefreshListener(listener);
    }

    @SuppressWarnings("unused")
    public void setHeaderMaskColor(int color) {
        headerMask.setBackgroundColor(color);
    }

    @SuppressWarnings("unused")
    public void setHeaderMaskResource(int resid) {
        headerMask.setBackgroundResource(resid);
    }

    @SuppressWarnings("unused")
    public void setHeaderMask(Drawable background) {
        headerMask.setBackgroundDrawable(background);
    }

    @SuppressWarnings("unused")
    public void completeRefresh() {
        listView.completeRefresh();
    }

    private void init(Context context) {
        // ListView
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listView = new BqListView(context);
        listView.setLayoutParams(lparams);
        // No pull header on the inner list, and this view takes its scroll events.
        listView.setHeaderType(BqListView.HeaderType_None);
        listView.setOnScrollListener(this);
        addView(listView);

        // Header Root
        lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerRoot = new LinearLayout(context);
        headerRoot.setLayoutParams(lparams);
        headerRoot.setOrientation(LinearLayout.VERTICAL);
        // Added after the list so it draws over the list's top.
        addView(headerRoot);

        // Header
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        header = new FrameLayout(context);
        header.setLayoutParams(params);
        // Clickable so touches on the pinned header are consumed instead of reaching the rows
        // under it.
        header.setClickable(true);
        headerRoot.addView(header);

        // Header Mask
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(context, 64));
        headerMask = new FrameLayout(context);
        headerMask.setLayoutParams(params);
        // Hidden at rest; onScroll shows it once scrolled into the list and hides it at the top or
        // while the header is being pushed.
        headerMask.setVisibility(View.GONE);
        headerRoot.addView(headerMask);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When a scroll settles at or above the top, the container and mask are reset in case the
        // last onScroll left them displaced.
        if (scrollState == SCROLL_STATE_IDLE && listView.getScrolly() <= 0) {
            headerRoot.scrollTo(0, 0);
            headerMask.setVisibility(View.GONE);
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listView != null && groupSimpleAdapter != null) {
            // Only the first two visible positions decide, by whether each is a group header row;
            // item2View is the second visible child.
            BqGroupSimpleAdapter.Item item1 = groupSimpleAdapter.getItem(firstVisibleItem);
            BqGroupSimpleAdapter.Item item2 = groupSimpleAdapter.getItem(firstVisibleItem+1);
            View item2View = listView.getChildAt(1);
            if (item1 != null && item2 != null) {
                if (listView.getScrolly() - listViewOldScrollY > 0) {
                    // 如果上滑时遇到头部
                    if (!item1.isHeader() && item2.isHeader()) {
                        if (item2View != null && header != null) {
                            // deltaY is how far the incoming header row overlaps the pinned
                            // header: a 100 px header and a top of 40 give 60, shifting the
                            // container 60 px up; a top of 120 gives -20, clamped to 0. At top 0
                            // the row has fully arrived, so its data is bound instead.
                            int deltaY = header.getHeight() - item2View.getTop();
                            if (item2View.getTop() == 0) {
                                if (needUpdateItem != item2) {
                                    needUpdateItem = item2;
                                    needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
                                }
                            } else {
                                deltaY = (deltaY >= 0 && deltaY <= header.getHeight() ? deltaY : 0);
                                headerRoot.scrollTo(0, deltaY);
                            }
                            // This includes the top-0 case, where deltaY equals the header height,
                            // so the mask hides in both cases.
                            if (deltaY != 0) {
                                headerMask.setVisibility(View.GONE);
                            }
                        }
                    }
                    // 如果上滑时遇到上滑头部的item
                    else if (item1.isHeader() && !item2.isHeader()) {
                        // A group header row is first visible, so the pinned header shows that
                        // group and sits at rest.
                        if (needUpdateItem != item1) {
                            needUpdateItem = item1;
                            needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
                        }
                        headerRoot.scrollTo(0, 0);
                        headerMask.setVisibility(View.VISIBLE);
                    }
                } else if (listView.getScrolly() - listViewOldScrollY < 0) {
                    // Shown first on a downward scroll; the branch below hides it again while the
                    // header is displaced.
                    headerMask.setVisibility(View.VISIBLE);
                    // 如果下滑时遇到头部
                    if (!item1.isHeader() && item2.isHeader()) {
                        if (item2View != null && header != null) {
                            int deltaY = header.getHeight() - item2View.getTop();
                            // The upper bound is exclusive here, unlike the upward case, so a
                            // full-height overlap resets to 0. The header is bound to whatever
                            // getBeforeHeaderItem returns for item2.
                            deltaY = (deltaY >= 0 && deltaY < header.getHeight() ? deltaY : 0);
                            // 如果下滑时遇到头部，需要修正头部数据
                            BqGroupSimpleAdapter.Item item2BeforeHeaderItem = groupSimpleAdapter.getBeforeHeaderItem(item2);
                            if (item2BeforeHeaderItem != null) {
                                if (needUpdateItem != item2BeforeHeaderItem) {
                                    needUpdateItem = item2BeforeHeaderItem;
                                    needUpdateItem.onUpdateHeaderView(header.getChildAt(0));
                                }
                            }
                            headerRoot.scrollTo(0, deltaY);
                            if (deltaY != 0) {
                                headerMask.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // Two ordinary rows at the top mean no boundary is near, so in either direction
                // the header rests with the mask shown.
                if (!item1.isHeader() && !item2.isHeader()) {
                    headerRoot.scrollTo(0, 0);
                    headerMask.setVisibility(View.VISIBLE);
                }
            }
            // 列表滚到顶部时复位头部
            if(listView.getScrolly()<=0) {
                headerRoot.scrollTo(0, 0);
                headerMask.setVisibility(View.GONE);
            }
        }

        // Saved even without an adapter, so the next call compares against the latest offset.
        listViewOldScrollY = listView.getScrolly();

        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
