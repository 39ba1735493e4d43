/*
 * Dialog that lets the user pick a color with a hue circle and a saturation slider from the
 * org.openintents library, keeping the two in step as either changes. A pick goes to an optional
 * listener and then the dialog is cancelled. An optional runnable runs whenever the dialog leaves
 * the window, however it was closed.
 */
package com.dalritec.bquick;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.openintents.ColorCircle;
import org.openintents.ColorSlider;
import org.openintents.OnColorChangedListener;

public class BqColorPickerDialog extends Dialog implements OnColorChangedListener {
    private TextView desc;
    private ColorCircle mColorCircle;
    private ColorSlider mSaturation;
    private OnColorPickedListener onColorPickedListener;
    private Runnable closeRunnable;

    public BqColorPickerDialog(Context context, int defaultColor) {
        super(context, R.style.ColorPickerDialog);

        setContentView(R.layout.dialog_color_picker);

        desc = (TextView) findViewById(R.id.desc);

        initializeColor(defaultColor);
    }

    public void setDescText(CharSequence text) {
        desc.setText(text);
    }

    /**
     * The slider always runs from the chosen color to black, so it is set again whenever the
     * circle's color changes.
     */
    void initializeColor(int defaultColor) {
        mColorCircle = (ColorCircle) findViewById(R.id.colorcircle);
        mColorCircle.setOnColorChangedListener(this);
        mColorCircle.setColor(defaultColor);

        mSaturation = (ColorSlider) findViewById(R.id.saturation);
        mSaturation.setOnColorChangedListener(this);
        mSaturation.setColors(defaultColor, Color.BLACK);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (closeRunnable != null) {
            closeRunnable.run();
        }
    }

    @Override
    public void onColorChanged(View v, int color) {
        // Each view updates only the other: the circle sets the slider's range, and the slider
        // sets the circle's color.
        if (v == mColorCircle) {
            mSaturation.setColors(color, Color.BLACK);
        } else if (v == mSaturation) {
            mColorCircle.setColor(color);
        }
    }

    @Override
    public void onColorPicked(View v, int color) {
        if (onColorPickedListener != null) {
            onColorPickedListener.onColorPicked(color);
        }
        // Cancelled after notifying, so the listener receives the color before the dialog detaches
        // and the close runnable runs.
        cancel();
    }

    public void setOnColorPickedListener(OnColorPickedListener onColorPickedListener) {
        this.onColorPickedListener = onColorPickedListener;
    }

    public void setCloseRunnable(Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
    }

    public interface OnColorPickedListener {
        void onColorPicked(int newColor);
    }
}
