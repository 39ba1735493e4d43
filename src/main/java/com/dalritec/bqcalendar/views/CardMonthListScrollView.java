/*
 * Stacks three month cards and lets the user move between months by dragging, flinging or tapping.
 * moverPage, inside the scrolled contentMover, shows the current index, while underTopPage holds
 * index+1 and underBottomPage index-1, laid out at a strip along the bottom edge. A drag starting
 * above the strip pulls the card down to reveal the next month. A drag in the strip, or a tap on
 * the transparent bottomBar over it, brings the previous month up. A Scroller animates
 * contentMover's scroll, computeScroll commits the new index when it ends, and updateMonthCard
 * refills all three cards and reports the month to the listener.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bquick.util.Utils;

public class CardMonthListScrollView extends ViewGroup
        implements GestureDetector.OnGestureListener, View.OnClickListener {
    /**
     * Called with the item's year and month each time updateMonthCard accepts a position.
     */
    public interface OnUpdateMonthCardListener {
        public void onUpdateMonthCard(int year, int month);
    }

    private GestureDetector gestureDetector;
    private Scroller scroller;
    private MonthPageView underTopPage;
    private MonthPageView underBottomPage;
    private MonthPageView moverPage;
    private Button bottomBar;
    private RelativeLayout contentMover;
    private int pageHeight = 0;
    private int bottomBarHeight = 0;
    /**
     * Top of the bottom strip; stays 0 until the first onMeasure sets it.
     */
    private int bottomPageAreaTop = 0;
    private boolean mIsBeingDragged = false;
    private int mTouchSlop;
    private int mLastMotionX;
    private int mLastMotionY;

    private int currentIndex;
    /**
     * Index shown by moverPage; currentIndex can run ahead of it during a bottom drag or a tap,
     * and onTouchEvent reloads the cards when the two differ.
     */
    private int moverIndex;
    private float touchDownY = 0;
    private boolean isFling = false;
    private boolean isTouchBottom = false;
    /**
     * canChangeUp gates moving to index-1 (bottom card), canChangeDown gates index+1 (top card);
     * both are recomputed by updateMonthCard when check is true.
     */
    private boolean canChangeUp = true;
    private boolean canChangeDown = true;
    /**
     * False while the Scroller runs; blocks touches, taps and the index decrement until
     * computeScroll sees the animation end.
     */
    private boolean canClickBottomBar = true;
    /**
     * Only its sign matters to computeScroll: negative keeps currentIndex, zero or positive
     * increments it.
     */
    private float flingVelocityY = 0;

    private OnUpdateMonthCardListener onUpdateMonthCardListener;

    public CardMonthListScrollView(Context context) {
        super(context);
        init();
    }

    public CardMonthListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardMonthListScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
        gestureDetector = new GestureDetector(getContext(), this);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();

        // 76 dp via Utils.dp2px plus 6.7 item heights; if that gives 152 px and items are 100 px,
        // pageHeight = (int) (152 + 670) = 822.
        pageHeight = (int) (Utils.dp2px(getContext(), 76) + getResources().getDimensionPixelSize(R.dimen.main_month_item_height) * 6.7f);
        underTopPage = new CardMonthPageView(getContext());
        addView(underTopPage, new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        underBottomPage = new CardMonthPageView(getContext());
        addView(underBottomPage, new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentMover = new RelativeLayout(getContext());
        moverPage = new CardMonthPageView(getContext());
        contentMover.addView(moverPage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
        // Later children draw on top, so the card in contentMover covers both under pages until it
        // is scrolled away.
        addView(contentMover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bottomBarHeight = Utils.dp2px(getContext(), 56);
        bottomBar = new Button(getContext());
        bottomBar.setBackgroundColor(Color.TRANSPARENT);
        bottomBar.setOnClickListener(this);
        // Added last so the bar sits above every other child and receives taps in the strip.
        addView(bottomBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight));
    }

    public void setOnUpdateMonthCardListener(OnUpdateMonthCardListener onUpdateMonthCardListener) {
        this.onUpdateMonthCardListener = onUpdateMonthCardListener;
    }

    public void notifyThemeColorChanged(int color) {
        if (moverPage != null) moverPage.notifyThemeColorChanged(color);
        if (underTopPage != null) underTopPage.notifyThemeColorChanged(color);
        if (underBottomPage != null) underBottomPage.notifyThemeColorChanged(color);
        updateMonthCard(currentIndex, true);
        checkMonthPageState(false);
    }

    public void initMonthCardLayout() {
        updateMonthCard(MonthDataHelper.getNowIndex(), true);
        checkMonthPageState(true);
    }

    public void checkMonthPageState(boolean usePost) {
        if (moverPage != null) moverPage.checkMonthPageState(usePost);
        if (underTopPage != null) underTopPage.checkMonthPageState(usePost);
        if (underBottomPage != null) underBottomPage.checkMonthPageState(usePost);
    }

    public void updateNote() {
        if (moverPage != null) moverPage.updateNote();
        if (underTopPage != null) underTopPage.updateNote();
        if (underBottomPage != null) underBottomPage.updateNote();
    }

    public void updateMonthCard(int position) {
        updateMonthCard(position, false);
    }

    public void updateMonthCard(int position, boolean check) {
        if (check) {
            // Flags are set before the range check: with 12 months, position 11 gives canChangeUp
            // true and canChangeDown false, and position -1 changes only the flags.
            canChangeUp = position > 0;
            canChangeDown = position < MonthDataHelper.getMonthData().size() - 1;
        }
        if (position >= 0 && position < MonthDataHelper.getMonthData().size()) {
            currentIndex = position;
            moverIndex = currentIndex;
            MonthDataHelper.MonthItem item = MonthDataHelper.getMonthData().get(position);
            moverPage.setMonthItem(item);
            moverPage.tryUpdateReminds();
            int pos = position + 1;
            if (pos < MonthDataHelper.getMonthData().size()) {
                MonthDataHelper.MonthItem topItem = MonthDataHelper.getMonthData().get(pos);
                underTopPage.setMonthItem(topItem);
                underTopPage.tryUpdateReminds();
            }
            // Hidden after every refill; only a drag or a tap shows it again, and with no next
            // month it keeps its old content but stays hidden.
            hideUnderTopPage();
            pos = position - 1;
            if (pos >= 0) {
                MonthDataHelper.MonthItem bottomItem = MonthDataHelper.getMonthData().get(pos);
                underBottomPage.setMonthItem(bottomItem);
                underBottomPage.tryUpdateReminds();
                underBottomPage.setVisibility(VISIBLE);
                bottomBar.setVisibility(VISIBLE);
            } else {
                // With no earlier month both the strip page and the bar are hidden, and an
                // invisible bar takes no taps.
                underBottomPage.setVisibility(INVISIBLE);
                bottomBar.setVisibility(INVISIBLE);
            }
            if (onUpdateMonthCardListener != null) {
                item = MonthDataHelper.getMonthData().get(position);
                onUpdateMonthCardListener.onUpdateMonthCard(item.getYear(), item.getMonth());
            }
        }
    }

    public void smoothScrollUpContentMover() {
        smoothScrollUpContentMover(300);
    }

    public void smoothScrollUpContentMover(int duration) {
        canClickBottomBar = false;
        // dy = -scrollY ends the animation at 0, the resting position; from -400 it moves +400.
        scroller.startScroll(0, contentMover.getScrollY(), 0, -contentMover.getScrollY(), duration);
        // The redraw starts the draw passes that call computeScroll for each animation step.
        invalidate();
    }

    public void smoothScrollDownContentMover() {
        smoothScrollDownContentMover(300);
    }

    public void smoothScrollDownContentMover(int duration) {
        canClickBottomBar = false;
        // Ends at -bottomPageAreaTop, with the card's top at the strip; with bottomPageAreaTop
        // 1032 and scrollY -400, dy is -632.
        scroller.startScroll(0, contentMover.getScrollY(), 0, -bottomPageAreaTop - contentMover.getScrollY(), duration);
        invalidate();
    }

    public MonthDataHelper.MonthItem getCurrentMonthItem() {
        // During a bottom drag or after a tap currentIndex has already been lowered, so this can
        // return the month being moved to.
        if (currentIndex < 0 || currentIndex >= MonthDataHelper.getMonthData().size()) {
            return null;
        }
        return MonthDataHelper.getMonthData().get(currentIndex);
    }

    private void showUnderTopPage() {
        if (underTopPage.getVisibility() != VISIBLE) {
            underTopPage.setVisibility(VISIBLE);
        }
    }

    private void hideUnderTopPage() {
        if (underTopPage.getVisibility() == VISIBLE) {
            underTopPage.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        contentMover.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        // The cast holds because init added both pages with MarginLayoutParams.
        MarginLayoutParams topLayoutParams = (MarginLayoutParams) underTopPage.getLayoutParams();
        int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(width - topLayoutParams.leftMargin - topLayoutParams.rightMargin, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        underTopPage.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        MarginLayoutParams bottomLayoutParams = (MarginLayoutParams) underBottomPage.getLayoutParams();
        childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(width - bottomLayoutParams.leftMargin - bottomLayoutParams.rightMargin, MeasureSpec.EXACTLY);
        childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        underBottomPage.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(bottomBarHeight, MeasureSpec.EXACTLY);
        bottomBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        setMeasuredDimension(width, height);

        // E.g. height 1200 and a 168 px bar give a strip starting at 1032.
        bottomPageAreaTop = getMeasuredHeight() - bottomBarHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentMover.layout(0, 0, r - l, b - t);
        underTopPage.layout(0, 0, r - l, underTopPage.getMeasuredHeight());
        // Uses the top page's measured height, which is pageHeight for both pages, so this page
        // runs past the bottom edge.
        underBottomPage.layout(0, bottomPageAreaTop, r - l, bottomPageAreaTop + underTopPage.getMeasuredHeight());
        bottomBar.layout(0, bottomPageAreaTop, r - l, bottomPageAreaTop + bottomBar.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An ongoing drag is always intercepted
        boolean rlt = true;
        final int action = ev.getAction();
        // Reached on the first MOVE after the slop is crossed; returning true sends the rest of
        // the gesture to onTouchEvent, so this decrement runs once per drag. While a slide runs
        // onTouchEvent ignores the drag, so the index is left to the slide.
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            // isTouchBottom comes from the DOWN case below; a drag from the strip lowers
            // currentIndex here so onTouchEvent loads the previous month.
            if (isTouchBottom && canChangeUp && canClickBottomBar) {
                currentIndex--;
            }
            showUnderTopPage();
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    final int x = (int) ev.getX();
                    final int xDiff = Math.abs(x - mLastMotionX);
                    // Each axis compares with the last recorded point; with a slop of 16, a 20 px
                    // vertical move sets yMoved.
                    boolean xMoved = xDiff > mTouchSlop;
                    if (xMoved) mLastMotionX = x;

                    final int y = (int) ev.getY();
                    final int yDiff = Math.abs(y - mLastMotionY);
                    boolean yMoved = yDiff > mTouchSlop;
                    if (yMoved) mLastMotionY = y;

                    mIsBeingDragged = xMoved || yMoved;

                    break;
                }

                case MotionEvent.ACTION_DOWN: {
                    mLastMotionX = (int) ev.getX();

                    mLastMotionY = (int) ev.getY();

                    touchDownY = ev.getY();

                    mIsBeingDragged = false;

                    isFling = false;

                    // Decides whether a drag from here will lower the index.
                    isTouchBottom = touchDownY >= bottomPageAreaTop;

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release the drag
                    mIsBeingDragged = false;
                    break;
            }
            // The default ViewGroup result is normally false, so the move that crosses the slop
            // still reaches the children and interception starts on the following move.
            rlt = super.onInterceptTouchEvent(ev);
        }
        return rlt;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (canClickBottomBar) {
            // Fed every event so onFling can set isFling before the UP checks below; its return
            // value is unused.
            gestureDetector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
                touchDownY = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchDownY < bottomPageAreaTop) {
                    if (canChangeDown) {
                        if (contentMover.getScrollY() <= 0) {
                            // Finger delta since the last move: moving down 30 px gives by = -30,
                            // and scrollY goes from 0 to -30, shifting the card down.
                            int by = mLastMotionY - (int) event.getY();
                            // Clamped at 0 so the card never rises above its resting place.
                            if (contentMover.getScrollY() + by <= 0) {
                                contentMover.scrollBy(0, by);
                            } else {
                                contentMover.scrollTo(0, 0);
                            }
                        } else {
                            contentMover.scrollTo(0, 0);
                        }
                        showUnderTopPage();
                    }
                } else {
                    if (canChangeUp) {
                        if (contentMover.getScrollY() == 0) {
                            // The first move snaps the card to the strip so it follows the finger
                            // from there.
                            contentMover.scrollTo(0, -bottomPageAreaTop);
                        }
                        if (contentMover.getScrollY() >= -bottomPageAreaTop) {
                            int by = mLastMotionY - (int) event.getY();
                            // Clamped at -bottomPageAreaTop so the card never drops below the
                            // strip.
                            if (contentMover.getScrollY() + by > -bottomPageAreaTop) {
                                contentMover.scrollBy(0, by);
                            } else {
                                contentMover.scrollTo(0, -bottomPageAreaTop);
                            }
                        } else {
                            contentMover.scrollTo(0, -bottomPageAreaTop);
                        }
                        if (moverIndex != currentIndex) {
                            // Runs once per bottom drag: with currentIndex lowered from 5 to 4,
                            // moverPage now shows month 4 and moverIndex becomes 4.
                            updateMonthCard(currentIndex);
                            checkMonthPageState(false);
                        }
                        showUnderTopPage();
                        // Allows the downward release branch to send the card back to the strip.
                        canChangeDown = true;
                    }
                }
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (canChangeDown) {
                    // No movement counts as downward because of >=; flung gestures are left to
                    // onFling, which has already run in the detector.
                    if (!isFling && event.getY() >= touchDownY) {
                        // Positive makes computeScroll increment currentIndex.
                        flingVelocityY = 1;
                        smoothScrollDownContentMover();
                    }
                } else {
                    // With no next month the top page must not stay visible.
                    hideUnderTopPage();
                }

                if (canChangeUp) {
                    if (!isFling && event.getY() < touchDownY) {
                        // Negative makes computeScroll keep currentIndex.
                        flingVelocityY = -1;
                        smoothScrollUpContentMover();
                    }
                }

                touchDownY = 0;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (canClickBottomBar && canChangeUp) {
            canClickBottomBar = false;
            // From index 5 this loads month 4 with the card moved to the strip; with
            // flingVelocityY at zero or above it drops to 3, and the ++ in computeScroll returns
            // it to 4.
            updateMonthCard(--currentIndex, true);
            checkMonthPageState(false);
            contentMover.scrollTo(0, -bottomPageAreaTop);
            showUnderTopPage();
            if (flingVelocityY >= 0) {
                currentIndex--;
            }
            smoothScrollUpContentMover(500);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset also returns true on the last step, where isFinished is true, so the
        // end handling below runs once.
        if (scroller.computeScrollOffset()) {
            contentMover.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
            if (scroller.isFinished()) {
                canClickBottomBar = true;
                if (contentMover.getChildCount() > 0) {
                    if (flingVelocityY < 0) {
                        // Posted so the page swap and scroll reset run after the current drawing
                        // pass instead of inside it.
                        contentMover.post(new Runnable() {
                            @Override
                            public void run() {
                                updateMonthCard(currentIndex, true);
                                checkMonthPageState(false);
                                contentMover.scrollTo(0, 0);
                            }
                        });
                    } else {
                        contentMover.post(new Runnable() {
                            @Override
                            public void run() {
                                // After a downward settle from index 5 this shows month 6, the
                                // month that underTopPage held.
                                updateMonthCard(++currentIndex, true);
                                checkMonthPageState(false);
                                contentMover.scrollTo(0, 0);
                            }
                        });
                    }
                }
            }
        }
        super.computeScroll();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Only onFling does anything; the other callbacks are empty or return false.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        isFling = true;
        // Stored so computeScroll picks its branch by the fling's sign.
        flingVelocityY = velocityY;
        if (velocityY < 0) {
            if (canChangeUp) {
                smoothScrollUpContentMover();
            }
        } else if (velocityY > 0) {
            if (canChangeDown) {
                smoothScrollDownContentMover();
            }
        } else {
            // A zero vertical velocity settles upward.
            if (canChangeUp) {
                smoothScrollUpContentMover();
            }
        }
        return false;
    }
}
