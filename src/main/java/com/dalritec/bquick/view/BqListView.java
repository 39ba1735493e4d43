/*
 * Extends ListView with pull-to-refresh driven by one of two header views chosen through
 * setHeaderType. onTouchEvent accumulates the pull distance in baseHeaderMarginOld, resizes the
 * active header from it, and moves the header status from None to Moving on touch down and to
 * Loading when a refresh starts, calling the listener. After release a Scroller animates the
 * header height, and computeScroll copies each step into the header. Callers end loading with
 * completeRefresh. getScrolly estimates the absolute scroll offset from cached row heights, and
 * performItemClick reports positions without the header rows.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

import com.dalritec.bquick.util.Utils;

import java.util.Dictionary;
import java.util.Hashtable;

public class BqListView extends ListView
{
    public static final int SCROLL_DURATION = 100;

    public static final int HeaderType_None = 0;
    public static final int HeaderType_Base = 1;
    public static final int HeaderType_Google = 2;
    public static final int HeaderStatus_None = 0;
    public static final int HeaderStatus_Moving = 1;
    public static final int HeaderStatus_Loading = 2;

    public interface OnRefreshListener {
        void onStartRefresh();
    }

    private BqListBaseHeaderView baseHeaderView;
    private BqListGoogleHeaderView googleHeaderView;
    private Scroller scroller;
    private int headerType = HeaderType_None;
    private int headerStatus = HeaderStatus_None;
    private float rawOldY = 0.0f;
    /**
     * Accumulated pull distance in pixels shared by both header types; for the base header it is
     * the header height itself.
     */
    private float baseHeaderMarginOld = 0.0f;
    /**
     * Base header height at which releasing starts a refresh; it is set to 80dp on each touch down
     * while idle.
     */
    private int canBaseRefreshHeaderHeight = 0;
    /**
     * Whether the current gesture has pulled far enough to refresh; it is cleared on every touch
     * down.
     */
    private boolean canRefresh = false;
    private OnRefreshListener onRefreshListener;
    /**
     * Row heights keyed by adapter position, filled only as rows are seen at the top by
     * getScrolly.
     */
    private Dictionary<Integer,Integer> listViewItemHeights = new Hashtable<Integer,Integer>();

    public BqListView(Context context) {
        super(context);
        init(context);
    }

    public BqListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getHeaderType() {
        return headerType;
    }

    /**
     * Collapses and detaches both headers before attaching the chosen one, so switching types
     * never leaves a stale header in the list; unknown types attach none.
     */
    public void setHeaderType(int headerType) {
        this.headerType = headerType;
        this.baseHeaderMarginOld = 0.0f;
        baseHeaderView.setHeaderHeight(0);
        googleHeaderView.hide();
        removeHeaderView(baseHeaderView);
        removeHeaderView(googleHeaderView);
        setHeaderStatus(HeaderStatus_None);
        switch (this.headerType) {
            case HeaderType_None:
                break;

            case HeaderType_Base:
                addHeaderView(baseHeaderView);
                break;

            case HeaderType_Google:
                addHeaderView(googleHeaderView);
                break;
        }
    }

    public int getHeaderStatus() {
        return headerStatus;
    }

    public void setHeaderStatus(int headerStatus) {
        this.headerStatus = headerStatus;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Animates the active header back to height 0 and returns to idle; it does nothing when no
     * header type is set.
     */
    public void completeRefresh() {
        if (headerType == HeaderType_Base) {
            resetBaseHeaderHeight();
            setHeaderStatus(HeaderStatus_None);
        } else if (headerType == HeaderType_Google) {
            resetGoogleHeaderWidth();
            setHeaderStatus(HeaderStatus_None);
        }
    }

    /**
     * Sums cached heights of rows above the first visible one plus how far that row is scrolled
     * off; rows 0 and 1 cached at 100 with row 2 at top -30 give 230.
     */
    public int getScrolly() {
        int scrollY = 0;

        if (getChildCount() > 0) {
            View child = getChildAt(0);
            if (child != null) {
                scrollY = -child.getTop();
                // Caches the current top row's height on every call; positions never seen at the
                // top are skipped, so they add nothing to the sum.
                listViewItemHeights.put(getFirstVisiblePosition(), child.getHeight());
                for (int i = 0; i < getFirstVisiblePosition(); ++i) {
                    if (listViewItemHeights.get(i) != null) // (this is a sanity check)
                        scrollY += listViewItemHeights.get(i);  // add all heights of the views that are gone
                }
            }
        }

        return scrollY;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = false;
        AdapterView.OnItemClickListener itemClickListener = getOnItemClickListener();
        if (itemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            // Subtracts the header rows so the listener gets data positions; with one header, list
            // position 3 is reported as 2.
            itemClickListener.onItemClick(this, view, position-getHeaderViewsCount(), id);
            handled = true;
        }
        // Without a listener no sound plays and false is returned.
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                rawOldY = ev.getRawY();
                // Only a pull in this gesture can start a refresh.
                canRefresh = false;
                // Touch down only moves an idle header to Moving; a header already Loading stays
                // Loading so it can be dragged again.
                if (headerType == HeaderType_Base) {
                    if (headerStatus == HeaderStatus_None) {
                        canBaseRefreshHeaderHeight = Utils.dp2px(getContext(),80.0f);
                        setHeaderStatus(HeaderStatus_Moving);
                    }
                } else if (headerType == HeaderType_Google) {
                    if (headerStatus == HeaderStatus_None) {
                        setHeaderStatus(HeaderStatus_Moving);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (headerType == HeaderType_Base) {
                    if (headerStatus == HeaderStatus_Moving || headerStatus == HeaderStatus_Loading) {
                        if (getFirstVisiblePosition() == 0) {
                            // Halving gives drag resistance: a 100px finger move grows the base
                            // header by 50px.
                            baseHeaderMarginOld += (ev.getRawY() - rawOldY) / 2.0f;
                            if (baseHeaderMarginOld < 0.0f) baseHeaderMarginOld = 0.0f;
                            if (headerStatus == HeaderStatus_Loading) {
                                int headerHeight = baseHeaderView.getHeaderHeight();
                                // While loading, the header can be stretched but not pushed below
                                // its current height.
                                if (baseHeaderMarginOld < headerHeight) baseHeaderMarginOld = headerHeight;
                            }
                            // Updating the reference point after each move makes the distance
                            // incremental rather than measured from touch down.
                            rawOldY = ev.getRawY();
                            updateBaseHeaderHeight();
                            if (headerStatus == HeaderStatus_Moving)
                                canRefresh = !(baseHeaderView.getHeaderHeight() < canBaseRefreshHeaderHeight);
                        } else {
                            // Scrolling away from the top cancels a pull in progress, collapsing
                            // the header at once without animation.
                            if (headerStatus == HeaderStatus_Moving) {
                                setHeaderStatus(HeaderStatus_None);
                                baseHeaderMarginOld = 0.0f;
                                updateBaseHeaderHeight();
                            }
                        }
                    }
                } else if (headerType == HeaderType_Google) {
                    if (headerStatus == HeaderStatus_Moving) {
                        if (getFirstVisiblePosition() == 0) {
                            // The Google bar uses the full finger distance, without halving.
                            baseHeaderMarginOld += (ev.getRawY() - rawOldY);
                            if (baseHeaderMarginOld < 0.0f) baseHeaderMarginOld = 0.0f;
                            // show is called before updateLoadLineWidth, so it sees the dot state
                            // from the previous move event.
                            canRefresh = googleHeaderView.show((int)baseHeaderMarginOld);
                            googleHeaderView.updateLoadLineWidth((int) baseHeaderMarginOld);
                            rawOldY = ev.getRawY();
                            // Unlike the base header, this refresh starts during the drag, not on
                            // release.
                            if (canRefresh) {
                                setHeaderStatus(HeaderStatus_Loading);
                                if (onRefreshListener != null) onRefreshListener.onStartRefresh();
                            }
                        } else {
                            if (headerStatus == HeaderStatus_Moving) {
                                setHeaderStatus(HeaderStatus_None);
                                baseHeaderMarginOld = 0.0f;
                                googleHeaderView.hide();
                            }
                        }
                    }
                }
                break;

            // Every other action, including up and cancel, settles the header.
            default:
                if (headerType == HeaderType_Base) {
                    if (headerStatus == HeaderStatus_Moving) {
                        // Past the threshold the header animates to exactly the threshold height
                        // and loading starts; otherwise it animates back to 0.
                        if (canRefresh) {
                            loadingBaseHeaderHeight();
                            setHeaderStatus(HeaderStatus_Loading);
                            if (onRefreshListener != null) onRefreshListener.onStartRefresh();
                        } else {
                            resetBaseHeaderHeight();
                            setHeaderStatus(HeaderStatus_None);
                        }
                    } else if (headerStatus == HeaderStatus_Loading) {
                        // A header dragged while loading snaps back to the threshold height.
                        loadingBaseHeaderHeight();
                    }
                } else if (headerType == HeaderType_Google) {
                    if (headerStatus == HeaderStatus_Moving) {
                        // A Google pull that already reached Loading stays shown; one that did not
                        // is rolled back.
                        if (!canRefresh) {
                            resetGoogleHeaderWidth();
                            setHeaderStatus(HeaderStatus_None);
                        }
                    }
                }
                break;
        }

        // Passing every event on keeps normal list scrolling and item clicks working alongside the
        // pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing after an invalidate; each running Scroller step
        // is copied into the pull distance and applied to the active header.
        if (headerType == HeaderType_Base) {
            if (scroller.computeScrollOffset()) {
                baseHeaderMarginOld = scroller.getCurrY();
                updateBaseHeaderHeight();
            }
        } else if (headerType == HeaderType_Google) {
            if (scroller.computeScrollOffset()) {
                baseHeaderMarginOld = scroller.getCurrY();
                // Only the bar height is animated here; the line width stays at its last value
                // from updateLoadLineWidth.
                googleHeaderView.show((int)baseHeaderMarginOld);
            }
        }
        super.computeScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateBaseHeaderHeight() {
        // The threshold is passed on every update because the ring's sweep is drawn relative to
        // it.
        baseHeaderView.setHeaderHeight((int) baseHeaderMarginOld);
        baseHeaderView.setCanRefreshHeaderHeight(canBaseRefreshHeaderHeight);
    }

    private void loadingBaseHeaderHeight() {
        int headerHeight = baseHeaderView.getHeaderHeight();
        if (headerHeight != 0) {
            // Animates from the current height to the threshold over 100ms; for example, height
            // 300 and threshold 240 give dy -60.
            scroller.startScroll(0, headerHeight, 0, canBaseRefreshHeaderHeight - headerHeight, SCROLL_DURATION);
            baseHeaderView.startLoadAnimation();
            invalidate();
        }
    }

    private void resetBaseHeaderHeight() {
        int headerHeight = baseHeaderView.getHeaderHeight();
        // A header already at 0 needs no animation and keeps its current animation state.
        if (headerHeight != 0) {
            scroller.startScroll(0, headerHeight, 0, -headerHeight, SCROLL_DURATION);
            baseHeaderView.stopLoadAnimation();
            invalidate();
        }
    }

    private void resetGoogleHeaderWidth() {
        // The dots stop even when the bar is already collapsed.
        googleHeaderView.stopLoadAnimation();
        int headerHeight = googleHeaderView.getHeaderHeight();
        if (headerHeight != 0) {
            scroller.startScroll(0, headerHeight, 0, -headerHeight, SCROLL_DURATION);
            invalidate();
        }
    }

    private void init(Context context) {
        // Disables overscroll, so a pull at the top shows no edge effect, only the header.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The decelerate interpolator makes each header animation slow down as it settles.
        scroller = new Scroller(context, new DecelerateInterpolator());
        baseHeaderView = new BqListBaseHeaderView(context);
        googleHeaderView = new BqListGoogleHeaderView(context);
    }
}
