/*
 * Shows a downloaded image cropped to fill the view and made round. As a download callback it
 * receives progress and completion events and rebuilds the round bitmap from the image's current
 * data on each event. The bitmap is set on the UI thread through post.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalritec.bquick.BqImage;
import com.dalritec.bquick.BqImageCallback;
import com.dalritec.bquick.util.Utils;

public class BqRoundImageView extends ImageView implements BqImageCallback
{
    public BqRoundImageView(Context context) {
        super(context);
        init();
    }

    public BqRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BqRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setShowDefaultNoTip(boolean showDefaultNoTip) {
        postInvalidate();
    }

    private void init() {
        // Center-crop fills the view and crops the overflow instead of letting the image be
        // letterboxed.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onUpdateDownloadProgress(final BqImage bqImage, float percent) {
        // Each progress event re-renders the partial image, so the picture fills in as the
        // download proceeds.
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(makeRoundBitmap(bqImage.getImage().get()));
            }
        });
        postInvalidate();
    }

    @Override
    public void onLoadImageCompleted(final BqImage bqImage) {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(makeRoundBitmap(bqImage.getImage().get()));
            }
        });
    }

    private Bitmap makeRoundBitmap(Bitmap bitmap) {
        Bitmap roundBitmap = null;
        // Returns null when there is no bitmap yet, passing null on to setImageBitmap.
        if (bitmap != null) {
            roundBitmap = Utils.toRoundBitmap(bitmap);
        }
        return roundBitmap;
    }
}
