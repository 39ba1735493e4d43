/*
 * Turns a horizontal scroll view into a swipe detector: a GestureDetector fed from an internal
 * touch listener records the direction of the latest scroll or fling. A listener is told when a
 * drag starts (once per gesture) and when the finger lifts or the touch is cancelled, together
 * with the scroll offset and that direction. The detector's other callbacks are passed through
 * unchanged, and a touch listener set from outside is chained after the internal one.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class MonthScrollView extends HorizontalScrollView
        implements GestureDetector.OnGestureListener {
    private int orientation = 0; // 0:none 1:swipe right -1:swipe left
    private GestureDetector gestureDetector;
    /**
     * Captured on ACTION_DOWN so the first onScroll can report where the drag began; reset to 0
     * when the touch ends.
     */
    private float touchDownX = 0f, touchDownY = 0f;
    /**
     * Makes onScrollTouchStart fire once per gesture; it is cleared on up or cancel.
     */
    private boolean scrollStart = false;
    private OnScrollListener onScrollListener;
    private View.OnTouchListener onTouchListener;

    public interface OnScrollListener {
        void onScroll(int x, int y);

        void onScrollTouchStart(int downX, int downY);

        void onScrollTouchUp(int upX, int upY, int orientation);

        boolean onGestureDown(MotionEvent e);

        void onGestureShowPress(MotionEvent e);

        boolean onGestureSingleTapUp(MotionEvent e);

        boolean onGestureScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onGestureLongPress(MotionEvent e);

        boolean onGestureFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public MonthScrollView(Context context) {
        super(context);
        init();
    }

    public MonthScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * Only stores the listener, so the internal one installed in init stays in place; the stored
     * one is called from it, and its return value decides whether the event is consumed.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        onTouchListener = l;
    }

    private void init() {
        // The pager draws no edge glow and no scrollbars.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        gestureDetector = new GestureDetector(getContext(), this);
        // Calls super directly because this class's setOnTouchListener only stores the listener.
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }
                // Every event, including ACTION_UP, reaches the detector first. This lets onFling
                // set orientation before the up branch reads it. A cancel, when a parent takes
                // the drag over, releases it as an up with no direction does.
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) orientation = 0;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    touchDownX = 0f;
                    touchDownY = 0f;
                    scrollStart = false;
                    // Passes getScrollX(), the scroll offset, not the finger position.
                    if (onScrollListener != null) onScrollListener.onScrollTouchUp(
                            getScrollX(), getScrollY(), orientation
                    );
                }
                // If an outside listener returns true, the scroll view's own onTouchEvent is
                // skipped for that event.
                return onTouchListener != null && onTouchListener.onTouch(v, event);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) onScrollListener.onScroll(l, t);
    }

    // OnGestureListener
    @Override
    public boolean onDown(MotionEvent e) {
        // Each new gesture starts with no direction, and a plain tap also ends with none.
        orientation = 0;
        return onScrollListener != null && onScrollListener.onGestureDown(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (onScrollListener != null) onScrollListener.onGestureShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        orientation = 0;
        return onScrollListener != null && onScrollListener.onGestureSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!scrollStart) {
            scrollStart = true;
            if (onScrollListener != null)
                onScrollListener.onScrollTouchStart((int) touchDownX, (int) touchDownY);
        }
        // The detector reports distanceX as the previous x minus the current x, so a finger moving
        // from 300 to 320 gives -20, a rightward swipe, which is recorded as 1.
        if (distanceX < 0f) {
            orientation = 1;
        } else if (distanceX > 0f) {
            orientation = -1;
        } else {
            orientation = 0;
        }
        return onScrollListener != null && onScrollListener.onGestureScroll(
                e1, e2, distanceX, distanceY
        );
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (onScrollListener != null) onScrollListener.onGestureLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A negative velocity means the finger moved left, which is recorded as -1. A fling comes
        // after the last scroll, so its sign replaces the one that scroll set.
        if (velocityX < 0f) {
            orientation = -1;
        } else if (velocityX > 0f) {
            orientation = 1;
        } else {
            orientation = 0;
        }
        return onScrollListener != null && onScrollListener.onGestureFling(
                e1, e2, velocityX, velocityY
        );
    }
}
