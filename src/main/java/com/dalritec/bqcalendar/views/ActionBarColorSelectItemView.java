/*
 * Draws a transparent button as a filled circle in its color and, while selected, the
 * ic_setting_ok bitmap centered on top. init, which every constructor calls, builds the paint and
 * decodes the bitmap once. setColor and setSelected only store state and post a redraw, and onDraw
 * reads both on the next pass.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalritec.bqcalendar.R;

public class ActionBarColorSelectItemView extends Button {
    private Paint circlePaint;
    private int color = 0xff33b5e5;
    private Bitmap selectIcon;
    /**
     * Kept here instead of the platform selected state, since the overrides below never call
     * super.
     */
    private boolean selected;

    public ActionBarColorSelectItemView(Context context) {
        super(context);
        init();
    }

    public ActionBarColorSelectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBarColorSelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // onDraw paints with circlePaint, not the field, so the paint must change too for the new
        // color to show.
        circlePaint.setColor(color);
        postInvalidate();
    }

    private void init() {
        super.setBackgroundColor(Color.TRANSPARENT);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
        selectIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_setting_ok);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Half the shorter side keeps the circle inside the view; a 100x60 view gives r = 30.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        canvas.drawCircle(x, y, r, circlePaint);
        if (selected) {
            canvas.drawBitmap(selectIcon, x - selectIcon.getWidth() / 2, y - selectIcon.getHeight() / 2, null);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        postInvalidate();
    }
}
