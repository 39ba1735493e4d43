/*
 * Draws a thin pull-to-refresh bar in a list header. As the user pulls, the bar's height grows up
 * to maxHeight, and the remaining distance widens a line outward from the centre. Once the line
 * spans the full width, five small dots sweep left to right in a loop and show() reports that a
 * refresh may start. The owning list calls show and updateLoadLineWidth with the same pull
 * distance on each move. show reads the animation flag left by the previous updateLoadLineWidth
 * call, so the refresh fires on the move after the line first fills the width.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.dalritec.bquick.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BqListGoogleHeaderView extends LinearLayout
{
    public static final int PointCount = 5;
    private int width = 0;
    private int height = 0;
    /**
     * Bar height cap, set to 4dp in onMeasure; show clamps any larger pull to it.
     */
    private int maxHeight = 0;
    /**
     * Half the width of the centre line in pixels; it is negative while the pull is still shorter
     * than maxHeight.
     */
    private int loadLineWidth = 0;
    private boolean animation = false;
    private Paint linePaint;
    private Paint linePointPaint;
    private Rect lineRect;
    private List<Rect> lineRectList;
    private int linePaintColor = 0xff33b5e5;
    private int linePointPaintColor = 0xffffffff;
    private int pointWidth = 0;
    /**
     * Pixels each dot moves per frame.
     */
    private int lineMoveSpeed = 0;
    /**
     * Red channel of the line colour, ping-ponging between 0 and 255 in steps of 3; fadeStep holds
     * the direction, 1 or -1.
     */
    private int fadeValue = 0;
    private int fadeStep = 1;

    public BqListGoogleHeaderView(Context context) {
        super(context);
        init(context);
    }

    public BqListGoogleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqListGoogleHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setLinePaintColor(int color)
    {
        linePaintColor = color;
        linePaint.setColor(linePaintColor);
    }

    public void setLinePointPaintColor(int color)
    {
        linePointPaintColor = color;
        linePointPaint.setColor(linePointPaintColor);
    }

    /**
     * Returns true only when the bar is at full height and the dots are already running, which the
     * list treats as the refresh trigger; with maxHeight 8, a pull of 20 yields height 8.
     */
    public boolean show(int headerHeight) {
        height = headerHeight;

        if (height > maxHeight) height = maxHeight;

        if (height <= maxHeight) {
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
        }

        return (height >= maxHeight && animation);
    }

    public void hide() {
        // Skips the relayout when the header is already collapsed.
        if (height != 0) {
            height = 0;
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    public int getMaxHeaderHeight() {
        return maxHeight;
    }

    public int getHeaderHeight() {
        return height;
    }

    /**
     * pullDistance is the total pull distance. The first maxHeight pixels only grow the bar's height, and
     * the rest widens the line from the centre. With maxHeight 8 and width 720, a pull of 368
     * gives loadLineWidth 360, a full 720px line, and the animation starts.
     */
    public void updateLoadLineWidth(int pullDistance) {
        loadLineWidth = pullDistance - maxHeight;
        int w = loadLineWidth * 2;
        // The comparison uses the full line width (twice the half-width), so shrinking the pull
        // below the view width stops the dots again.
        if (w >= width) {
            startLoadAnimation();
        } else {
            stopLoadAnimation();
        }

        int centerX = width / 2;
        lineRect.left = centerX - loadLineWidth;
        lineRect.right = centerX + loadLineWidth;
        lineRect.top = 0;
        // The line always fills the bar's full height cap, whatever the current header height.
        lineRect.bottom = maxHeight;

        invalidate();
    }

    public int getLoadLineWidth() {
        return loadLineWidth;
    }

    public void startLoadAnimation() {
        animation = true;
        invalidate();
    }

    public void stopLoadAnimation() {
        animation = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        // The measured height replaces the current header height here.
        height = getMeasuredHeight();
        maxHeight = Utils.dp2px(getContext(),4);
        // Dots start one fifth of the width apart, all at or left of the left edge, so they enter
        // one after another. A running sweep keeps its dots where they are.
        pointWidth = width / PointCount;
        // Each dot is 3dp wide and advances 3dp per frame.
        lineMoveSpeed = Utils.dp2px(getContext(),3);
        // While the animation runs, remeasuring leaves the dots in place.
        for (int i = 0; i < PointCount && !animation; i++) {
            Rect rect = lineRectList.get(i);
            int w = Utils.dp2px(getContext(),3);
            rect.left = -i * pointWidth;
            rect.right = rect.left + w;
            rect.top = 0;
            rect.bottom = maxHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a step of 3, a full fade from 0 to 255 takes 85 frames before the direction flips.
        fadeValue+=fadeStep*3;
        if (fadeValue >= 255) {
            fadeStep = -1;
            fadeValue = 255;
        }
        if (fadeValue <= 0) {
            fadeStep = 1;
            fadeValue = 0;
        }
        // The line's colour is recomputed on every frame from fadeValue with fixed green and blue,
        // so it replaces whatever colour linePaint held before.
        linePaint.setARGB(255, fadeValue, 136, 0);
        canvas.drawRect(lineRect, linePaint);
        if (animation) {
            for (int i = 0; i < PointCount; i++) {
                Rect rect = lineRectList.get(i);
                int w = rect.right - rect.left;
                rect.left += lineMoveSpeed;
                // A dot whose left edge passes the right edge jumps to just off the left edge,
                // keeping its width, so it re-enters from the left.
                if (rect.left >= width) {
                    rect.left = -w;
                }
                rect.right = rect.left + w;
                canvas.drawRect(rect, linePointPaint);
            }
            // Self-invalidation keeps frames coming only while the animation flag is set.
            invalidate();
        }
    }

    private void init(Context context) {
        // Needed so LinearLayout calls onDraw at all.
        setWillNotDraw(false);
        setClickable(true);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
        setLayoutParams(lp);

        lineRect = new Rect();
        lineRectList = new ArrayList<Rect>();
        // Allocates exactly PointCount dot rectangles; onMeasure and onDraw index them by
        // 0..PointCount-1.
        for (int i = 0; i < PointCount; i++) {
            lineRectList.add(new Rect());
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(linePaintColor);

        linePointPaint = new Paint();
        linePointPaint.setAntiAlias(true);
        linePointPaint.setColor(linePointPaintColor);
    }
}
