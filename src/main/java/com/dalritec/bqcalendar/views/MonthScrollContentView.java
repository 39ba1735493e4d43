/*
 * Lays out two panes side by side, each half the width, with the left pane's measured height
 * setting the height of both the right pane and this view. setChildViews puts one view into each
 * pane; every call adds to the panes and earlier children stay.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

/**
 * 月份滚动卡片内容视图(自定义左右两个Pane)
 */
@RemoteViews.RemoteView
public class MonthScrollContentView extends ViewGroup {
	// 左右面板
	private RelativeLayout leftPane;
	private RelativeLayout rightPane;

	public MonthScrollContentView(Context context) {
		super(context);
		initPanes();
	}

	public MonthScrollContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPanes();
	}

	public MonthScrollContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPanes();
	}

	private void initPanes() {
		leftPane = new RelativeLayout(getContext());
		addView(leftPane, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		rightPane = new RelativeLayout(getContext());
		addView(rightPane, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setChildViews(View leftChild, View rightChild) {
		leftPane.addView(leftChild, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rightPane.addView(rightChild, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With AT_MOST or UNSPECIFIED leftPane is measured under the same limit, so it wraps its
		// content.
		if (heightMode != MeasureSpec.EXACTLY) {
			leftPane.measure(
					MeasureSpec.makeMeasureSpec(measureWidth / 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight, heightMode));
		} else if (heightMode == MeasureSpec.EXACTLY) {
			leftPane.measure(
					MeasureSpec.makeMeasureSpec(measureWidth / 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
		}

		// Under EXACTLY the left pane already has the full height. Otherwise its wrapped height,
		// such as 600 under an AT_MOST limit of 900, becomes the height of both panes and of this
		// view, so the right pane is cut or stretched to match.
		final int childHeight = leftPane.getMeasuredHeight();
		rightPane.measure(
				MeasureSpec.makeMeasureSpec(measureWidth / 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(measureWidth, childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With an odd width the right pane gets the extra pixel: at 721 the left pane spans 0 to
		// 360 and the right pane 360 to 721, one pixel more than its measured 360.
		leftPane.layout(
				0,
				0,
				getMeasuredWidth() / 2,
				getMeasuredHeight());
		rightPane.layout(
				getMeasuredWidth() / 2,
				0,
				getMeasuredWidth(),
				getMeasuredHeight());
	}
}
