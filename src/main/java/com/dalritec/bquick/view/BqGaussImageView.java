/*
 * Shows an image delivered through BqImage progress and completion callbacks, with a download
 * progress ring over it. A full-size background ImageView and a framed top-left thumbnail are the
 * children. When the image is narrower than half the screen, the background takes the gauss image
 * (falling back to the image) and the thumbnail shows the image itself; otherwise the background
 * shows the image and the thumbnail is hidden. dispatchDraw paints the ring and percentage over
 * the children only while progress is between 1 and 99.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalritec.bquick.BqImage;
import com.dalritec.bquick.BqImageCallback;
import com.dalritec.bquick.R;
import com.dalritec.bquick.util.Utils;

public class BqGaussImageView extends RelativeLayout implements BqImageCallback {
    private ImageView bg;
    private ImageView small;
    private Paint mCirclePaint;
    private Paint mRingPaint;
    private Paint mRingBgPaint;
    private Paint mTextPaint;
    private float mRadius;
    private float mRingRadius;
    private int mRingColor;
    private int mRingBgColor;
    private float mStrokeWidth;
    private int mXCenter;
    private int mYCenter;
    private int mCircleColor;
    private int mTotalProgress = 100;
    /**
     * Whole percent out of mTotalProgress; reaching the total hides the ring.
     */
    private int mProgress;
    private float mTxtHeight;
    /**
     * Screen width in pixels, read once in init; half of it is the threshold for the thumbnail
     * layout.
     */
    private int screenWidth = 0;
    private FrameLayout smallBg;

    public BqGaussImageView(Context context) {
        super(context);
        init();
    }

    public BqGaussImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqGaussImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("unused")
    public void setShowDefaultNoTip(boolean showDefaultNoTip) {
        postInvalidate();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        bg.setScaleType(scaleType);
    }

    private void init() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        bg = new ImageView(getContext());
        small = new ImageView(getContext());
        LayoutParams bgLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bg.setLayoutParams(bgLp);
        // Thumbnail frame: 112×77 dp, 16 dp in from the top and left, hidden until a narrow image
        // arrives.
        LayoutParams smbgLp = new LayoutParams(Utils.dp2px(getContext(), 112), Utils.dp2px(getContext(), 77));
        smbgLp.addRule(ALIGN_PARENT_TOP);
        smbgLp.addRule(ALIGN_PARENT_LEFT);
        smbgLp.leftMargin = smbgLp.topMargin = Utils.dp2px(getContext(), 16);
        smallBg = new FrameLayout(getContext());
        smallBg.setVisibility(INVISIBLE);
        smallBg.setBackgroundResource(R.drawable.gauss_image_background);
        smallBg.setLayoutParams(smbgLp);
        LayoutParams smLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        small.setLayoutParams(smLp);
        smallBg.addView(small);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        small.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(bg);
        addView(smallBg);

        // Starting ring metrics; dispatchDraw recomputes the radius, ring radius and text size
        // from the view width on every draw.
        mRadius = Utils.dp2px(getContext(), 40);
        mRingRadius = mRadius + mStrokeWidth / 2.0f;
        mStrokeWidth = Utils.dp2px(getContext(), 4);
        mCircleColor = 0x00999999;
        mRingColor = 0xff0099cc;
        mRingBgColor = 0x330099cc;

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
        mTextPaint.setColor(0xff0099cc);
        mTextPaint.setTextSize(mRadius / 2.0f);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Text line height, used to lower the percentage baseline by a quarter of it so the digits
        // sit near the ring centre.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the ring shows over the image.
        super.dispatchDraw(canvas);

        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        if (mProgress < mTotalProgress) {
            // Radius follows width: a 720 px wide view gives a 60 px radius, and the ring path
            // runs half a stroke outside it.
            mRadius = getWidth() / 12;
            mRingRadius = mRadius + mStrokeWidth / 2.0f;
            mTextPaint.setTextSize(mRadius / 2.0f);

            if (mProgress > 0) {
                // Square bounds around the centre with side twice the ring radius; the track is a
                // full circle and the progress arc starts at the top (-90°), e.g. 25% sweeps 90°.
                RectF oval = new RectF();
                oval.left = (mXCenter - mRingRadius);
                oval.top = (mYCenter - mRingRadius);
                oval.right = mRingRadius * 2.0f + (mXCenter - mRingRadius);
                oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
                canvas.drawArc(oval, -90, 360, false, mRingBgPaint);
                canvas.drawArc(oval, -90, 360 * ((float) mProgress / (float) mTotalProgress), false, mRingPaint);
                String txt = mProgress + "%";
                canvas.drawText(txt, mXCenter, mYCenter + mTxtHeight / 4.0f, mTextPaint);
            }
        }
    }

    @Override
    public void onUpdateDownloadProgress(BqImage bqImage, float downloadProgress) {
        // Both bitmaps are handled as possibly null; a null image counts as width 0, so it takes
        // the thumbnail branch with the thumbnail hidden.
        final Bitmap img = bqImage.getImage().get();
        final Bitmap gau = bqImage.getGaussImage().get();
        int imgWidth = img == null ? 0 : img.getWidth();
        // E.g. on a 1080 px wide screen, images under 540 px wide go to the thumbnail layout.
        if (screenWidth / 2 > imgWidth) {
            // View changes are posted to run on the UI thread, while progress is written directly
            // and redrawn through postInvalidate, which any thread may call.
            post(new Runnable() {
                @Override
                public void run() {
                    bg.setImageBitmap(gau == null ? img : gau);
                    small.setImageBitmap(img);
                    smallBg.setVisibility(img == null ? INVISIBLE : VISIBLE);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    bg.setImageBitmap(img);
                    smallBg.setVisibility(INVISIBLE);
                }
            });
        }
        // Truncated to a whole percent, e.g. 0.257 becomes 25; 0 draws no ring and 1.0 or more
        // hides it.
        mProgress = (int) (downloadProgress * 100.0f);
        postInvalidate();
    }

    @Override
    public void onLoadImageCompleted(BqImage bqImage) {
        // Setting progress to the total stops dispatchDraw from drawing the ring.
        mProgress = mTotalProgress;
        // Same layout choice as onUpdateDownloadProgress.
        final Bitmap img = bqImage.getImage().get();
        final Bitmap gau = bqImage.getGaussImage().get();
        int imgWidth = img == null ? 0 : img.getWidth();
        if (screenWidth / 2 > imgWidth) {
            post(new Runnable() {
                @Override
                public void run() {
                    bg.setImageBitmap(gau == null ? img : gau);
                    small.setImageBitmap(img);
                    smallBg.setVisibility(img == null ? INVISIBLE : VISIBLE);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    bg.setImageBitmap(img);
                    smallBg.setVisibility(INVISIBLE);
                }
            });
        }
    }
}
