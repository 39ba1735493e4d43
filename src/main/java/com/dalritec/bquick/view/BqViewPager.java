package com.dalritec.bquick.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes (setCurrentItem with smooth scroll, and the settle after a swipe)
 * all take one fixed duration, set with setScrollDuration.
 */
public class BqViewPager extends ViewPager {
    private FixedScroller scroller;

    public BqViewPager(Context context) {
        super(context);
        init(context);
    }

    public BqViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 设置翻页滚动时间
     * @param duration 毫秒
     */
    public void setScrollDuration(int duration) {
        if (scroller != null) scroller.duration = duration;
    }

    private void init(Context context) {
        // ViewPager keeps its Scroller in a private field and offers no setter, so it is replaced
        // by reflection. If that fails the pager keeps its own timing.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedScroller fixedScroller = new FixedScroller(context);
            field.set(this, fixedScroller);
            scroller = fixedScroller;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class FixedScroller extends Scroller {
        // ViewPager's own maximum settle time until setScrollDuration changes it.
        private int duration = 600;

        public FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration ViewPager works out from the distance and velocity is ignored.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
