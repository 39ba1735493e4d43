/*
 * Draws a round button: a filled circle in the settable color, the ok icon centered on it, and a
 * translucent gray circle over it while a finger is down. onTouchEvent records the pressed state
 * and asks for a redraw, then leaves click handling to Button. onDraw reads that state. Every
 * constructor calls init, which creates the paints and decodes the icon that setColor and onDraw
 * depend on.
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
import android.view.MotionEvent;
import android.widget.Button;

import com.dalritec.bqcalendar.R;

public class NewNoteCompleteButton extends Button {
    private int color = 0xFFFF4444;
    private Paint circlePaint;
    private Paint circlePressedPaint;
    private Bitmap icon;
    private boolean pressed;

    public NewNoteCompleteButton(Context context) {
        super(context);
        init();
    }

    public NewNoteCompleteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewNoteCompleteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        circlePaint.setColor(color);
        postInvalidate();
    }

    private void init() {
        super.setBackgroundColor(Color.TRANSPARENT);

        // circle paint
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);

        // circle paint pressed
        circlePressedPaint = new Paint();
        circlePressedPaint.setAntiAlias(true);
        circlePressedPaint.setColor(0x80999999);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_setting_ok);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // True only while the latest action is DOWN or MOVE; UP, CANCEL and any other action clear
        // it.
        pressed = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
        postInvalidate();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the shorter side so the circle fits; a 200 by 120 view gives r 60
        // centered at (100, 60).
        float r = Math.min(getWidth(), getHeight()) / 2f;
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        canvas.drawCircle(x, y, r, circlePaint);
        if (pressed) {
            canvas.drawCircle(x, y, r, circlePressedPaint);
        }
        // The icon's top-left corner is the center minus half its size, computed with integer
        // division.
        canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);
    }
}
