/*
 * Shows an image cropped to fill the view and, while a download is under way, draws a progress
 * ring at its center. The image callbacks store progress on a 0 to 100 scale and post the current
 * bitmap to the view. onDraw sizes the ring from the current view size and sweeps an arc in
 * proportion to progress. Once progress reaches 100, no ring is drawn.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalritec.bquick.BqImage;
import com.dalritec.bquick.BqImageCallback;
import com.dalritec.bquick.util.Utils;

public class BqImageView extends ImageView implements BqImageCallback {
    /**
     * Progress
     */
    private int mTotalProgress = 100;
    /**
     * Same scale as mTotalProgress; the ring is drawn only while this is above 0 and below 100.
     */
    private int mProgress;

    /**
     * default radius
     */
    private float mRadius;
    private float mRingRadius;


    /**
     * stroke width
     */
    private float mStrokeWidth;

    /**
     * background color
     */
    private int mCircleColor;
    private int mRingColor;
    private int mRingBgColor;


    /**
     * paint
     */
    private Paint mCirclePaint;

    private Paint mRingPaint;

    private Paint mRingBgPaint;

    private Paint mTextPaint;

    /**
     * center point X axis
     */
    private int mXCenter;

    /**
     * center point Y axis
     */
    private int mYCenter;

    /**
     * Draw text height
     */
    private float mTxtHeight;

    public BqImageView(Context context) {
        super(context);
        init();
    }

    public BqImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setShowDefaultNoTip(boolean show) {
        postInvalidate();
    }

    /**
     * Values of 100 or more hide the ring, and values of 0 or less draw nothing over the image.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    /**
     * Sets the paints and starting sizes; radius, ring radius and text size are recomputed in each
     * onDraw while progress is below 100.
     */
    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        mRadius = Utils.dp2px(getContext(), 40.0f);
        mRingRadius = (mRadius + mStrokeWidth / 2);
        mStrokeWidth = Utils.dp2px(getContext(), 4.0f);
        mCircleColor = 0x00999999;
        mRingColor = 0xFF0099CC;
        mRingBgColor = 0x330099CC;

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(0xFF0099CC);
        mTextPaint.setTextSize(mRadius / 2);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        if (mProgress < mTotalProgress) {
            // Integer division: a 300 by 500 view gives 300 / 4 = 75. Large views are capped at
            // 200, and the ring's center line sits half a stroke further out.
            mRadius = Math.min(getWidth(), getHeight()) / 4;
            mRadius = (mRadius > 200.0f ? 200.0f : mRadius);
            mRingRadius = (mRadius + mStrokeWidth / 2);
            mTextPaint.setTextSize(mRadius / 2);

            if (mProgress > 0) {
                // A square with sides of 2 * mRingRadius, centered on the view.
                RectF oval = new RectF();
                oval.left = mXCenter - mRingRadius;
                oval.top = mYCenter - mRingRadius;
                oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
                oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
                // A faint full circle first, then the solid arc from 12 o'clock, clockwise;
                // progress 25 sweeps 360 * 25 / 100 = 90 degrees.
                canvas.drawArc(oval, -90, 360, false, mRingBgPaint);
                canvas.drawArc(oval, -90,
                        360 * ((float) mProgress / mTotalProgress), false,
                        mRingPaint); // 根据进度画圆弧
            }
        }
    }

    @Override
    public void onUpdateDownloadProgress(final BqImage bqImage, float progress) {
        // post runs the bitmap change on the UI thread, and postInvalidate may likewise be called
        // from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bqImage.getImage().get());
            }
        });
        // A fraction of 0.42 becomes 42 (the int cast truncates); 1.0 gives 100 and ends the ring.
        mProgress = (int) (100.0f * progress);
        postInvalidate();
    }

    @Override
    public void onLoadImageCompleted(final BqImage bqImage) {
        // Progress 100 stops the ring. No invalidate is requested here, so the ring vanishes on
        // the next redraw, such as the one the posted bitmap change causes.
        mProgress = mTotalProgress;
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bqImage.getImage().get());
            }
        });
    }
}
