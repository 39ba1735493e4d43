// Stand-in for the OpenIntents colour circle (small working replacement, own code): a hue/saturation
// wheel (hue round the circle from red at 3 o'clock, white at the inner edge to full colour at the
// rim) around a centre button filled with the current colour. A touch on the wheel makes the colour
// under it current and reports it through onColorChanged; a tap on the centre reports the current
// colour through onColorPicked.
package org.openintents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorCircle extends View {
    private static final int[] HUES = {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
            0xff0000ff, 0xffff00ff, 0xffff0000};
    // centre button radius as a part of the wheel radius
    private static final float CENTER_PART = 0.3f;

    private int color = 0xffff0000;
    // where the mark sits on the wheel
    private float markHue;
    private float markSaturation = 1;
    private boolean trackingCenter;
    private OnColorChangedListener listener;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircle(Context context) {
        super(context);
        init();
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    /** Shows color in the centre and moves the mark to its hue and saturation; reports nothing. */
    public void setColor(int color) {
        this.color = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        markHue = hsv[0];
        markSaturation = hsv[1];
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** The wheel's colour at (x, y) in view coordinates; points beyond the rim give the rim's. */
    public int getColorAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        float r = radius(), inner = r * CENTER_PART;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) hue += 360;
        float saturation = (float) ((Math.hypot(dx, dy) - inner) / (r - inner));
        saturation = Math.max(0, Math.min(1, saturation));
        return Color.HSVToColor(new float[]{hue, saturation, 1});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius(), inner = r * CENTER_PART;
        if (r <= 0) return;
        // The hue sweep with white laid over it fading out from the inner edge to the rim gives
        // HSV(hue, saturation, 1) at each point, the colour getColorAt reports.
        huePaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, r, huePaint);
        whitePaint.setShader(new RadialGradient(cx, cy, r, new int[]{0xffffffff, 0xffffffff, 0x00ffffff},
                new float[]{0, CENTER_PART, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, whitePaint);

        centerPaint.setColor(color);
        canvas.drawCircle(cx, cy, inner, centerPaint);
        linePaint.setColor(trackingCenter ? 0xff888888 : 0xffcccccc);
        canvas.drawCircle(cx, cy, inner, linePaint);

        // the mark: a small ring where the current hue and saturation lie
        double angle = Math.toRadians(markHue);
        float d = inner + (r - inner) * markSaturation;
        float mx = cx + (float) (d * Math.cos(angle)), my = cy + (float) (d * Math.sin(angle));
        linePaint.setColor(0xff000000);
        canvas.drawCircle(mx, my, inner / 4, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        boolean inCenter = Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= radius() * CENTER_PART;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                trackingCenter = inCenter;
                if (trackingCenter) {
                    invalidate();
                    return true;
                }
                // fall through: a touch on the wheel picks its colour at once
            case MotionEvent.ACTION_MOVE:
                if (!trackingCenter) changeColor(getColorAt(x, y));
                return true;
            case MotionEvent.ACTION_UP:
                if (trackingCenter) {
                    trackingCenter = false;
                    invalidate();
                    // only a release still on the centre picks
                    if (inCenter && listener != null) listener.onColorPicked(this, color);
                } else {
                    changeColor(getColorAt(x, y));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                trackingCenter = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void changeColor(int newColor) {
        setColor(newColor);
        if (listener != null) listener.onColorChanged(this, newColor);
    }
}
