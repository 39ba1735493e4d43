/*
 * Draws a pull-to-refresh ring inside a list header. The owning list sets the header's height as
 * the user pulls, and the ring's sweep grows with that height relative to the refresh threshold.
 * While loading, a short white arc circles the ring, redrawn frame by frame. onMeasure supplies
 * the width and the radius that setHeaderHeight uses to place the ring, so heights set before the
 * first measure place it with width and radius 0.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.dalritec.bquick.util.Utils;

public class BqListBaseHeaderView extends LinearLayout
{
    private int width = 0;
    private int height = 0;
    /**
     * Pull height at which a refresh triggers; the ring's full 360 degrees corresponds to this
     * value.
     */
    private int canRefreshHeaderHeight = 0;
    private boolean showBaseTip = true;
    private RectF oval = new RectF();
    private RectF ovalPoint = new RectF();
    private Paint ringPaint;
    private Paint ringPointPaint;
    private boolean animation = false;
    private float ringRadius;
    /**
     * Angle in degrees by which the white arc has advanced from its start; it steps 3 per frame
     * and wraps at 360.
     */
    private float ovalPointSpeed = 0.0f;
    private float ovalPointWidth = 0.0f;

    public BqListBaseHeaderView(Context context) {
        super(context);
        init(context);
    }

    public BqListBaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqListBaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setShowBaseTip(boolean showBaseTip)
    {
        this.showBaseTip = showBaseTip;
    }

    public int getHeaderWidth() {
        return width;
    }

    /**
     * Resizes the header row and recentres the ring; for example, width 720, height 100 and radius
     * 20 give left 340 and top 30.
     */
    public void setHeaderHeight(int headerHeight) {
        height = headerHeight;
        // The cast relies on the AbsListView.LayoutParams installed by init.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
        lp.height = height;
        setLayoutParams(lp);

        int centerX = width / 2;
        int centerY = height / 2;
        // With ringRadius 20px and height 10, centerY is 5, so top becomes (5 - 20) * 2 = -30 and the
        // ring sits mostly above the view.
        oval.left = centerX - ringRadius;
        // when the header is lower than the ring radius, push the ring further up
        oval.top = (centerY - ringRadius) * ((centerY < ringRadius) ? 2 : 1);
        // The ring's box is always a 2*radius square, so it stays circular whatever the header
        // height.
        oval.right = oval.left + ringRadius * 2;
        oval.bottom = oval.top + ringRadius * 2;
        // The loading arc shares the ring's box so both are drawn on the same circle.
        ovalPoint.set(oval);
    }

    public int getHeaderHeight() {
        return height;
    }

    public void setCanRefreshHeaderHeight(int refreshHeight) {
        canRefreshHeaderHeight = refreshHeight;
    }

    public void startLoadAnimation() {
        // Repeated starts don't rewind the arc; only the first call resets its angle.
        if (!animation) {
            animation = true;
            ovalPointSpeed = 0.0f;
            invalidate();
        }
    }

    public void stopLoadAnimation() {
        animation = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        // Fixes the ring at 10dp radius and the loading arc at 2dp of the threshold's arc length,
        // recomputed on every measure.
        ringRadius = Utils.dp2px(getContext(),10);
        ovalPointWidth = Utils.dp2px(getContext(),2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBaseTip) {
            // Android angles run clockwise from three o'clock, so 90 starts at the bottom; with
            // height 120 and threshold 240 the sweep is 180 degrees.
            canvas.drawArc(oval, 90.0f, (float) height / (float) canRefreshHeaderHeight * 360.0f, false, ringPaint);
            if (animation) {
                // With a 6px arc width and threshold 240 the white arc spans 9 degrees, offset by
                // the current angle.
                canvas.drawArc(ovalPoint, 90.0f + ovalPointSpeed, ovalPointWidth / (float) canRefreshHeaderHeight * 360.0f, false, ringPointPaint);
                ovalPointSpeed += 3.0f;
                if (ovalPointSpeed >= 360.0f) ovalPointSpeed = 0.0f;
                // Invalidating inside onDraw schedules the next frame, keeping the arc moving
                // until stopLoadAnimation clears the flag.
                invalidate();
            }
        }
    }

    private void init(Context context) {
        // LinearLayout otherwise skips onDraw, so without this the ring would never be painted.
        setWillNotDraw(false);
        setClickable(true);

        // Starts at height 0 so the header takes no space until pulled.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
        setLayoutParams(lp);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(0xff33b5e5);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);

        ringPointPaint = new Paint();
        ringPointPaint.setAntiAlias(true);
        ringPointPaint.setColor(0xffffffff);
        ringPointPaint.setStyle(Paint.Style.STROKE);
        ringPointPaint.setStrokeWidth(4);
    }
}
