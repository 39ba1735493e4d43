/*
 * Draws a row of page dots centred in the view, with the dot at the current index shown in its
 * selected bitmap. The setters change the count, the spacing or the selected index and schedule a
 * redraw. It starts with three dots, zero margin and the first dot selected.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalritec.bquick.R;

public class BqPagerIndicator extends ImageView
{
    private Bitmap image;
    private Bitmap imageSelected;
    private int margin;
    private int count;
    private int current;

    public BqPagerIndicator(Context context) {
        super(context);
        margin = 0;
        count = 3;
        current = 0;
        init();
    }

    public BqPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = 0;
        count = 3;
        current = 0;
        init();
    }

    public BqPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        margin = 0;
        count = 3;
        current = 0;
        init();
    }

    private void init() {
        image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pager_indicator);
        imageSelected = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pager_indicator_selected);
    }

    public void setImageMargin(int margin) {
        this.margin = margin;
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    public void setCount(int count) {
        this.count = count;
        postInvalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A count of 0 or less draws nothing.
        if (count > 0) {
            // For example, 20px dots, count 3 and margin 10 give 80px total; in a 200px view they
            // start at x 60, then 90 and 120.
            int totalWidth = image.getWidth() * count + margin * (count - 1);
            int startX = (getWidth() - totalWidth) / 2;
            int startY = (getHeight() - image.getHeight()) / 2;
            for (int i = 0; i < count; i++) {
                // A current index outside 0..count-1 leaves every dot unselected.
                Bitmap img = (i==current)?imageSelected:image;
                canvas.drawBitmap(img, startX + image.getWidth() * i + margin * i, startY, null);
            }
        }
    }
}
