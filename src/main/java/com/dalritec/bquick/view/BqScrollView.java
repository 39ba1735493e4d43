/*
 * Extends ScrollView so a caller hears about every scroll offset change and, separately, about the
 * moment scrolling settles after the finger lifts. onScrollChanged forwards each new offset to the
 * OnScrollListener. init installs an internal touch listener: on ACTION_UP it starts a handler
 * poll every 15 ms that compares scrollY with the previous sample and reports completion once two
 * samples match. The overridden setOnTouchListener only stores the caller's listener, which the
 * internal one calls, so callers cannot replace the settle detection.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BqScrollView extends ScrollView {
    /**
     * Both callbacks receive the horizontal then the vertical offset in pixels; onScroll fires on
     * each change, onScrollCompleted when a poll after a lift sees no movement.
     */
    public interface OnScrollListener {
        void onScroll(int l, int t);

        void onScrollCompleted(int l, int t);
    }

    private OnScrollListener onScrollListener;

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Caller's listener, consulted by the internal listener after it has handled ACTION_UP; while
     * it is null, touches are reported as not consumed.
     */
    private OnTouchListener onTouchListener;

    /**
     * Does not call super, because the super slot holds the settle-detecting listener from init,
     * and replacing it would stop onScrollCompleted from firing.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.onTouchListener = l;
    }

    public BqScrollView(Context context) {
        super(context);
        init();
    }

    public BqScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so each instance gets the lift-and-poll detector.
     */
    private void init() {
        super.setOnTouchListener(new OnTouchListener() {

            private int lastY = 0; // 记录手指最后一次点击时view的scrollY值。

            // Message what-code that tags the poll messages, so removeMessages clears only these.
            private int touchEventId = -9983761;

            // new Handler() binds to the Looper of the thread that constructs the view, so polls
            // run on that thread.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        // Example: a lift at scrollY 300 with lastY 0 schedules another poll and
                        // records 300; if the next sample 15 ms later is still 300, the scroll
                        // counts as settled.
                        if (lastY == scroller.getScrollY()) {
                            // 手指离开屏幕且滚动停止，完成后期操作。
                            if (onScrollListener != null)
                                onScrollListener.onScrollCompleted(getScrollX(), getScrollY());
                        } else {
                            // 手指离开屏幕，但滚动未停止，继续监听滚动。
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(touchEventId, scroller), 15);
                            lastY = scroller.getScrollY();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View scroller, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 手指离开屏幕，发送延时消息判断滚动是否停止。
                    // A poll still running from an earlier lift is replaced, so a settle is reported once.
                    handler.removeMessages(touchEventId);
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 15);
                }
                // The return value comes only from the caller's listener, so with none set the
                // ScrollView still handles its own scrolling.
                return onTouchListener != null && onTouchListener.onTouch(scroller, event);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null)
            onScrollListener.onScroll(l, t);
    }
}
