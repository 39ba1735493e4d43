/*
 * Builds a fixed-height action bar (48dp via Utils.dp2px) holding a titled back button, a
 * back-arrow image and a right-aligned row of action items. The public setters only store state
 * and then call updateBackButtonTitle, which works out the button's text, padding, background and
 * the arrow's visibility again from all three fields together, so the setters can be called in any
 * order. Setting the background color also recolors the system bars on Lollipop and later, and
 * passes the color to an optional listener, which is how the hosting activity learns of the
 * change.
 */
package com.dalritec.bquick;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritec.bquick.util.Utils;

public class BqActionBar extends RelativeLayout {
    /**
     * Base spacing unit in pixels, 4dp; the back button's paddings are multiples of it.
     */
    private int padding;
    /**
     * Bar height in pixels; also the side of each square action item and the height of the
     * back-arrow bitmap.
     */
    private int height;
    private boolean showBackButton;
    private CharSequence title;
    private Button backButton;
    private ImageView backIconView;
    private View.OnClickListener onBackClickListener;
    private LinearLayout actionItemsRoot;
    private OnBackgroundChangedListener onBackgroundChangedListener;

    /**
     * Each setter puts this wrapper on the button, so the outer listener can be set or replaced at
     * any time. With none set, a tap does nothing.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onBackClickListener != null) {
                onBackClickListener.onClick(v);
            }
        }
    };

    public BqActionBar(Context context) {
        super(context);
        init(context);
    }

    public BqActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BqActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnBackgroundChangedListener(OnBackgroundChangedListener onBackgroundChangedListener) {
        this.onBackgroundChangedListener = onBackgroundChangedListener;
    }

    public void setBackButtonVisibility(boolean visible) {
        showBackButton = visible;
        updateBackButtonTitle();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        updateBackButtonTitle();
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        onBackClickListener = listener;
        updateBackButtonTitle();
    }

    /**
     * Replaces all action items. Each is inserted at index 0, so the on-screen order is reversed:
     * passing A, B, C shows C, B, A from left to right against the right edge. Null or no items
     * just clears the row.
     */
    public void setActionItem(BqActionBarItem... items) {
        actionItemsRoot.removeAllViews();
        if (items != null && items.length > 0) {
            for (BqActionBarItem item : items) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
                BqActionBarItem.ItemView itemView = new BqActionBarItem.ItemView(getContext(), item);
                itemView.setLayoutParams(lp);
                actionItemsRoot.addView(itemView, 0);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // On Lollipop and later the context is cast to BqActivity to reach its window, so there
        // the bar must be created with a BqActivity context; this also applies during init, which
        // sets the default color.
        if (Utils.isLollipop()) {
            Window window = ((BqActivity)getContext()).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
        // Still null when init sets the default color, because the listener can only be set after
        // construction.
        if (onBackgroundChangedListener != null) {
            onBackgroundChangedListener.onBackgroundChanged(color);
        }
    }

    private void updateBackButtonTitle() {
        backButton.setText(title);
        // The left padding keeps the text clear of the arrow: with padding at 4dp, 6 × 4dp = 24dp
        // matches the arrow bitmap's width of height / 2 = 24dp, so the text starts just right of
        // it; with no arrow the padding is 2 × 4dp = 8dp.
        backButton.setPadding((showBackButton ? 6 : 2) * padding, padding, padding * 2, padding);
        // Only a button with a listener gets the pressable background; without one it looks like
        // plain text.
        backButton.setBackgroundResource(onBackClickListener != null ?
                R.drawable.btn_action_bar : R.drawable.action_bar_button_background_none);
        backButton.setOnClickListener(backClickListener);
        backIconView.setVisibility(showBackButton ? VISIBLE : GONE);
    }

    private void init(Context context) {
        height = Utils.dp2px(context, 48f);

        Bitmap biTmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_back);
        // The arrow is centered on a transparent bitmap half the bar height wide and the full
        // height tall; e.g. at a height of 96px the canvas is 48 × 96, and a 32 × 32 icon is drawn
        // at ((48 − 32) / 2, (96 − 32) / 2) = (8, 32).
        Bitmap bi = Bitmap.createBitmap(height / 2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bi);
        canvas.drawBitmap(biTmp, (bi.getWidth() - biTmp.getWidth()) / 2, (bi.getHeight() - biTmp.getHeight()) / 2, null);
        Drawable backIcon = new BitmapDrawable(getResources(), bi);
        backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());

        // 本身
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(vlp);
        // Goes through the overridden setBackgroundColor, so the default color also tints the
        // system bars before any child view exists.
        setBackgroundColor(0xFF33B5E5);

        // 返回按钮
        padding = Utils.dp2px(context, 4);
        LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, height);
        backButton = new Button(context);
        backButton.setLayoutParams(rlp);
        backButton.setBackgroundResource(R.drawable.btn_action_bar);
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        backButton.setPadding(padding * 6, padding, padding * 2, padding);
        backButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.addView(backButton);

        // 返回图标
        LayoutParams rlp1 = new LayoutParams(
                LayoutParams.WRAP_CONTENT, height);
        backIconView = new ImageView(context);
        backIconView.setLayoutParams(rlp1);
        backIconView.setBackground(backIcon);
        // Added after the button and at the same top-left position with no layout rule, so the
        // arrow draws over the button's wide left padding.
        this.addView(backIconView);

        // 操作项目
        LayoutParams rlp2 = new LayoutParams(
                LayoutParams.WRAP_CONTENT, height);
        // Only this row is aligned right; the back button and arrow stay at the left edge.
        rlp2.addRule(ALIGN_PARENT_RIGHT);
        actionItemsRoot = new LinearLayout(context);
        actionItemsRoot.setLayoutParams(rlp2);
        actionItemsRoot.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(actionItemsRoot);
    }

    interface OnBackgroundChangedListener {
        void onBackgroundChanged(int color);
    }
}
