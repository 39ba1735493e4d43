/*
 * Holds an action's title, bitmap icon and click listener, and renders them as ItemView: a
 * full-size button underneath, with a centered column of icon and small caption layered over it.
 * ItemView reads the item only in setItem, so changing an item's fields later leaves an existing
 * view unchanged until setItem is called again. With an icon, the icon shows, the caption under it
 * shows when the title is non-empty, and the button has no text. Without an icon, the title
 * becomes the button's own 15sp text and the overlay is hidden. The button carries the item's
 * listener whenever an item is set.
 */
package com.dalritec.bquick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritec.bquick.util.Utils;

public class BqActionBarItem {
    private String title;
    private Bitmap icon;
    private View.OnClickListener onClickListener;

    /**
     * 构造 Action Bar Item
     * @param title 按钮标签
     * @param icon 按钮图标
     * @param onClickListener 按钮点击事件
     */
    public BqActionBarItem(String title, Bitmap icon, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public static class ItemView extends RelativeLayout {
        private Button bg;
        private ImageView icon;
        private TextView title;
        private BqActionBarItem item;

        public ItemView(Context context, BqActionBarItem item) {
            super(context);
            init(context);
            setItem(item);
        }

        /**
         * A view inflated from XML has no item to bind, so it starts with the title ITEM, no icon
         * and no listener, which shows ITEM as the button's text.
         */
        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
            setItem(new BqActionBarItem("ITEM", null, null));
        }

        public ItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
            setItem(new BqActionBarItem("ITEM", null, null));
        }

        /**
         * A null item is stored, but every child view is left as it was, including the previous
         * listener.
         */
        public void setItem(BqActionBarItem item) {
            this.item = item;
            if (this.item != null) {
                // Set every time, so an item with a null listener removes any earlier one.
                bg.setOnClickListener(this.item.getOnClickListener());
                if (!Utils.isEmpty(this.item.getTitle())) {
                    title.setText(this.item.getTitle());
                    title.setVisibility(VISIBLE);
                } else {
                    title.setVisibility(GONE);
                }

                if (this.item.getIcon() != null) {
                    icon.setImageBitmap(this.item.getIcon());
                    // Cleared so that text left over from an earlier title-only item does not show
                    // behind the icon.
                    bg.setText("");
                    icon.setVisibility(VISIBLE);
                } else {
                    bg.setText(Utils.isEmpty(this.item.getTitle()) ? "" : this.item.getTitle());
                    // Overrides the VISIBLE set just above for a non-empty title, since without an
                    // icon the title is shown as the button's own text instead.
                    title.setVisibility(GONE);
                    icon.setVisibility(GONE);
                }
            }
        }

        private void init(Context context) {
            // Padding is in raw pixels, not dp; the caption's text size is in sp.
            int padding = 1;
            int textSize = 10; // sp

            // 按钮背景
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            bg = new Button(context);
            bg.setLayoutParams(lp);
            bg.setPadding(padding, padding, padding, padding);
            bg.setBackgroundResource(R.drawable.btn_action_bar);
            bg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bg.setTextColor(Color.WHITE);
            this.addView(bg);

            // 按钮内容
            LayoutParams lp1 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Added after bg, so this layer and its centered icon and caption draw on top of the
            // button.
            RelativeLayout contentLayer = new RelativeLayout(context);
            contentLayer.setLayoutParams(lp1);
            this.addView(contentLayer);

            // 内容布局
            LayoutParams lp2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(CENTER_IN_PARENT);
            LinearLayout ll = new LinearLayout(context);
            ll.setLayoutParams(lp2);
            ll.setOrientation(LinearLayout.VERTICAL);
            contentLayer.addView(ll);

            // 图标
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A full-width wrapper, so the icon centered inside it lines up over the caption
            // whichever of the two is wider.
            RelativeLayout iconLayout = new RelativeLayout(context);
            iconLayout.setLayoutParams(llp);
            ll.addView(iconLayout);
            LayoutParams lp3 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.addRule(CENTER_IN_PARENT);
            icon = new ImageView(context);
            icon.setLayoutParams(lp3);
            iconLayout.addView(icon);

            // 标签
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            title = new TextView(context);
            title.setLayoutParams(llp1);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            ll.addView(title);
        }
    }
}
