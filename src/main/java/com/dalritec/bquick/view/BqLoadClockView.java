/*
 * Draws a clock face bitmap centred in the view, with a hand bitmap rotating on top of it.
 * Attaching to a window builds a looping rotation of one turn every two seconds. Each onDraw
 * samples that rotation for the current time and invalidates itself while attached. Detaching
 * stops the redraw loop.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.dalritec.bquick.R;

public class BqLoadClockView extends ImageView
{
    private Bitmap background;
    private Bitmap point;
    private RotateAnimation animation;
    private Transformation transformation = new Transformation();
    private float[] values = new float[9];
    /**
     * Redraws continue only while this is set; onAttachedToWindow sets it and onDetachedFromWindow
     * clears it.
     */
    private boolean run;

    public BqLoadClockView(Context context) {
        super(context);
        init();
    }

    public BqLoadClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqLoadClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        background = BitmapFactory.decodeResource(getResources(), R.drawable.ic_load_clock_background);
        point = BitmapFactory.decodeResource(getResources(), R.drawable.ic_load_clock_point);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long curTime = System.currentTimeMillis();
        boolean more = false;
        if (animation != null) {
            more = animation.getTransformation(curTime, transformation);
        }
        // Before the first attach the transformation is untouched, so its matrix is the identity
        // and the hand is drawn unrotated.
        Matrix matrix = transformation.getMatrix();

        canvas.drawBitmap(background, (getWidth() - background.getWidth()) / 2, (getHeight() - background.getHeight()) / 2, null);
        // The hand is drawn at the view's top-left corner, rotated about its own centre, not
        // centred like the face.
        canvas.drawBitmap(point, matrix, null);

        if (more && run) {
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        run = true;
        // A new animation is built on every attach, pivoting on the hand bitmap's centre.
        animation = new RotateAnimation(0, 360, point.getWidth() / 2, point.getHeight() / 2);
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        // START_ON_FIRST_FRAME makes the rotation start at the first getTransformation call in
        // onDraw, not at construction.
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setRepeatCount(Animation.INFINITE);

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        run = false;
    }
}
