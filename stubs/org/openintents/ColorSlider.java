// Stand-in for the OpenIntents colour slider (small working replacement, own code): a bar shading
// from one colour (left, or top when the view is taller than wide) to another; a touch reports the
// colour at the touch position through onColorChanged.
package org.openintents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSlider extends View {
    private int color1 = 0xffffffff;
    private int color2 = 0xff000000;
    // 0 at color1, 1 at color2
    private float position;
    private OnColorChangedListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSlider(Context context) {
        super(context);
        init();
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** New end colours; the mark goes back to the first one. */
    public void setColors(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        position = 0;
        invalidate();
    }

    /** The colour at fraction t (0..1) of the way from the first colour to the second. */
    public int getColorAt(float t) {
        t = Math.max(0, Math.min(1, t));
        int c = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (color1 >>> shift) & 0xff, b = (color2 >>> shift) & 0xff;
            c |= Math.round(a + (b - a) * t) << shift;
        }
        return c;
    }

    private boolean isVertical() {
        return getHeight() > getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        boolean vertical = isVertical();
        barPaint.setShader(new LinearGradient(0, 0, vertical ? 0 : w, vertical ? h : 0,
                color1, color2, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, barPaint);
        // The mark is a line across the bar, white on the dark half, black on the light half.
        markPaint.setColor(position > 0.5f ? 0xffffffff : 0xff000000);
        if (vertical) {
            canvas.drawLine(0, position * h, w, position * h, markPaint);
        } else {
            canvas.drawLine(position * w, 0, position * w, h, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float length = isVertical() ? getHeight() : getWidth();
                if (length <= 0) return true;
                position = Math.max(0, Math.min(1, (isVertical() ? event.getY() : event.getX()) / length));
                invalidate();
                if (listener != null) listener.onColorChanged(this, getColorAt(position));
                return true;
        }
        return super.onTouchEvent(event);
    }
}
