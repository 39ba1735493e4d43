/*
 * Shows one month as a page inside a container that the user drags or flings vertically, with the
 * pages of the neighbouring months kept underneath it. A drag or fling moves the container's
 * scroll offset: a positive offset uncovers the next page and a negative one the previous page,
 * and updatePageVisibility shows only the page on the side being uncovered. Touch state is shared
 * by onInterceptTouchEvent, onTouchEvent and the GestureDetector callback onFling, which start
 * Scroller animations that computeScroll applies frame by frame. selectMonth loads the chosen
 * MonthItem and its two neighbours from MonthData and reports the change to SrlApplication and the
 * listener.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Scroller;

import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.utils.MonthData;
import com.dalritec.bqcalendar.utils.MonthItem;
import com.dalritec.bquick.utils.DensityUtils;

/**
 * 月份视图
 */
@RemoteViews.RemoteView
public class FinalCardMonthListScrollView extends ViewGroup implements GestureDetector.OnGestureListener {
	// 拖动
	private Scroller scroller;
	/**
	 * Set once a move goes past touchSlop from the last recorded Y; while it is set,
	 * onInterceptTouchEvent takes MOVE events away from the children.
	 */
	private boolean dragging = false;
	/**
	 * Y of the last handled event in whole pixels; onTouchEvent scrolls by the difference from it,
	 * then stores the new Y.
	 */
	private int lastTouchY;
	private int touchSlop;
	/**
	 * Y where the current gesture went down; ACTION_UP compares the release point with it to pick
	 * a direction, then sets it back to 0.
	 */
	private float touchDownY = 0;

	// 标题
	private int headerHeight = 0;

	// 可滚动显示的容器
	private FinalCardMonthPageView nextPage;
	/**
	 * Both neighbour pages stay behind scrollContainer, and only the one on the side the container
	 * is scrolled toward is made visible.
	 */
	private FinalCardMonthPageView previousPage;
	/**
	 * Added last in initViews, so it draws over both neighbour pages; its scroll offset is the
	 * drag position, and moverPage inside it shows the selected month.
	 */
	RelativeLayout scrollContainer;
	private FinalCardMonthPageView moverPage;

    // 可以前翻/后翻
    private boolean hasNext = true;
    /**
     * Whether a month exists after or before the selected one; selectMonth sets them when
     * initPages is true, and they stop drags and flings toward a missing month.
     */
    private boolean hasPrevious = true;

	// 滑动相关
	private GestureDetector gestureDetector;
	/**
	 * Holds the sign of the last gesture: negative toward the next month, positive toward the
	 * previous one, 0 after a snap back; a drag release writes -1 or 1.
	 */
	float flingVelocityY = 0;
	/**
	 * Set by onFling and cleared on ACTION_DOWN in onInterceptTouchEvent, so a release that the
	 * GestureDetector already handled as a fling does not start a second scroll.
	 */
	private boolean flinging = false;

	private MonthChangeListener updateListener;

	/**
	 * Position of the selected month in MonthData.getMonthItems(); only selectMonth changes it,
	 * and only to an index inside the list.
	 */
	int monthIndex;

	public FinalCardMonthListScrollView(Context context) {
		super(context);
		initViews();
	}

	public FinalCardMonthListScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FinalCardMonthListScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * The order of addView sets the drawing order: nextPage, then previousPage, then
	 * scrollContainer on top. The neighbour pages start headerHeight (32 dp) from the top through
	 * layout, and moverPage through a top margin, so all three line up exactly.
	 */
	private void initViews() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		headerHeight = DensityUtils.dpToPx(getContext(), 32.0F);

		// onTouchEvent feeds every event to this detector, and its callbacks come back to this
		// view; only onFling does work.
		gestureDetector = new GestureDetector(this.getContext(), this);
		scroller = new Scroller(getContext(), new DecelerateInterpolator());

		nextPage = new FinalCardMonthPageView(getContext());
		nextPage.setIsMoverPage(false);
		addView(nextPage);

        previousPage = new FinalCardMonthPageView(getContext());
        previousPage.setIsMoverPage(false);
        addView(previousPage);

		scrollContainer = new RelativeLayout(getContext());
		moverPage = new FinalCardMonthPageView(getContext());
		moverPage.setIsMoverPage(true);
		RelativeLayout.LayoutParams moverLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		moverLP.topMargin = headerHeight;
		scrollContainer.addView(moverPage, moverLP);
		addView(scrollContainer);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The sizes of both specs are used whatever their mode. The neighbour pages get the height
		// below the header: 800 px minus a 32 dp header of 96 px at 3x density gives 704 px.
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		nextPage.measure(
				MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measureHeight - headerHeight, MeasureSpec.EXACTLY));

		previousPage.measure(
				MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measureHeight - headerHeight, MeasureSpec.EXACTLY));

		scrollContainer.measure(
				MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The neighbours fill the area below the header in local coordinates, which matches the
		// height given to them in onMeasure.
		nextPage.layout(0, headerHeight, r - l, b - t);
		previousPage.layout(0, headerHeight, r - l, b - t);
		scrollContainer.layout(0, 0, r - l, b - t);
	}

	private void showNextPage() {
		// Visibility is set only when it changes; INVISIBLE keeps the page's size and position.
		if (nextPage.getVisibility() != View.VISIBLE) {
			nextPage.setVisibility(View.VISIBLE);
		}
	}

	private void hideNextPage() {
		if (nextPage.getVisibility() == View.VISIBLE) {
			nextPage.setVisibility(View.INVISIBLE);
		}
	}

	private void showPreviousPage() {
		if (previousPage.getVisibility() != View.VISIBLE) {
			previousPage.setVisibility(View.VISIBLE);
		}
	}

	private void hidePreviousPage() {
		if (previousPage.getVisibility() == View.VISIBLE) {
			previousPage.setVisibility(View.INVISIBLE);
		}
	}

	public void scrollToNextMonth() {
		// Animates the container over 250 ms from its current offset to one full view height,
		// which moves moverPage out at the top over nextPage. For example, a height of 800 and an
		// offset of 120 give a distance of 680.
		this.scroller.startScroll(0, scrollContainer.getScrollY(), 0, getMeasuredHeight() - scrollContainer.getScrollY(), 250);
		invalidate();
	}

	public void snapBackFromPrevious() {
		this.scroller.startScroll(0, scrollContainer.getScrollY(), 0, 0, 100);
		invalidate();
	}

	public void scrollToPreviousMonth() {
		// Mirror of scrollToNextMonth: the offset ends at minus the view height, so a height of
		// 800 and an offset of -120 give a distance of -680.
		this.scroller.startScroll(0, scrollContainer.getScrollY(), 0, -getMeasuredHeight() - scrollContainer.getScrollY(), 250);
		invalidate();
	}

	public void snapBackFromNext() {
		this.scroller.startScroll(0, scrollContainer.getScrollY(), 0, 0, 100);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag has started, every later MOVE is taken from the children so that
		// onTouchEvent receives it.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && dragging) {
			return true;
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE: {
				final int y = (int) ev.getY();
				final int yDiff = Math.abs(y - lastTouchY);
				// Only a move of more than touchSlop pixels starts a drag. lastTouchY is then
				// reset, so the first scroll step in onTouchEvent is measured from this point and
				// not from the press point.
				if (yDiff > touchSlop) {
					dragging = true;
					lastTouchY = y;
				} else {
					dragging = false;
				}
				break;
			}

			case MotionEvent.ACTION_DOWN: {
				lastTouchY = (int) ev.getY();
				touchDownY = ev.getY();
				dragging = false;
				flinging = false;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				dragging = false;
				break;
			}
		}

		// The default result does not intercept; interception happens on the MOVE after dragging
		// is set, through the check at the top.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//滑动事件处理
		gestureDetector.onTouchEvent(event);
		// The detector runs first, so onFling has already set flinging by the time the ACTION_UP
		// block below checks it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchY = (int) event.getY();
			touchDownY = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			updatePageVisibility();
			// Positive when the finger moves up, which raises the offset toward the next page.
			int yDiff = lastTouchY - (int) event.getY();
			// && binds tighter than ||. The container scrolls whenever it is already off zero, or
			// when the move heads toward a neighbour that exists. It stops at zero rather than
			// cross to the side of a missing neighbour.
			if (scrollContainer.getScrollY() < 0 || hasNext && yDiff > 0
					|| scrollContainer.getScrollY() > 0 || hasPrevious && yDiff < 0) {
				int scrollY = scrollContainer.getScrollY() + yDiff;
				// A step that would carry the offset past zero to the side of a missing month is
				// cut so it lands on zero. With an offset of 30, no previous month and a step of
				// -50 the result would be -20, so the step becomes -30.
				if (!hasNext && scrollY > 0 || !hasPrevious && scrollY < 0) {
					yDiff = -scrollContainer.getScrollY();
				}
				scrollContainer.scrollBy(0, yDiff);
			}
			lastTouchY = (int) event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// On a release without a fling, a release at or below the press point animates to the
			// previous month and one above it to the next. When a side has no month, that side's
			// page is hidden instead.
			if (hasPrevious) {
				if (!flinging) {
					if (event.getY() >= touchDownY) {
						flingVelocityY = 1;
						scrollToPreviousMonth();
					}
				}
			} else {
				hidePreviousPage();
			}
			if (hasNext) {
				if (!flinging) {
					if (event.getY() < touchDownY) {
						flingVelocityY = -1;
						scrollToNextMonth();
					}
				}
			} else {
				hideNextPage();
			}
			touchDownY = 0;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		// Runs while the Scroller animation is active; each frame copies its position into the
		// container, updates which neighbour shows and requests another frame.
		if (scroller.computeScrollOffset()) {
			scrollContainer.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			updatePageVisibility();
			invalidate();
			// When the animation reaches its end, a ScrollSettleRunnable is posted on the
			// container's queue, so it runs after this frame and not during drawing.
			if (scroller.isFinished() && scrollContainer.getChildCount() > 0) {
				scrollContainer.post(new ScrollSettleRunnable(this));
			}
		}
		super.computeScroll();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// These unused callbacks return false and leave event handling to onTouchEvent.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A negative velocity is an upward fling toward the next month, and zero velocity is
		// treated the same way. A fling toward a side with no month calls the snapBack method for
		// the other side when the container is offset that way, and sets the stored velocity to 0.
		this.flingVelocityY = velocityY;
		flinging = true;
		if (this.flingVelocityY < 0) {
			if (hasNext) {
				scrollToNextMonth();
			} else {
				if (scrollContainer.getScrollY() < 0) {
					flingVelocityY = 0;
					snapBackFromPrevious();
				}
			}
		} else if (this.flingVelocityY > 0) {
			if (hasPrevious) {
				scrollToPreviousMonth();
			} else {
				if (scrollContainer.getScrollY() > 0) {
					flingVelocityY = 0;
					snapBackFromNext();
				}
			}
		} else {
			if (hasNext) {
				scrollToNextMonth();
			}
		}
		return false;
	}

	public void setOnUpdateMonthCardListener(MonthChangeListener updateListener) {
		this.updateListener = updateListener;
	}

	/**
	 * 设置页面颜色
	 *
	 * @param pageColor 颜色
	 */
	public void setPageColor(int pageColor) {
		if (moverPage != null) {
			moverPage.setPageColor(pageColor);
		}
		if (nextPage != null) {
			nextPage.setPageColor(pageColor);
		}
		if (previousPage != null) {
			previousPage.setPageColor(pageColor);
		}
	}

	public void resetToCurrentMonth() {
		// Reloads the pages for the month already selected, recomputes hasNext and hasPrevious,
		// then clears the page flags; goToToday does the same for MonthData.getCurrentMonthIndex()
		// but sets the flags.
		selectMonth(monthIndex, true);
		setPagesFlag(false);
	}

	public void goToToday() {
		selectMonth(MonthData.getCurrentMonthIndex(), true);
		setPagesFlag(true);
	}

	/**
	 * 设置各页面的状态标志
	 *
	 * @param loading 状态标志
	 */
	public void setPagesFlag(boolean loading) {
		if (moverPage != null) {
			moverPage.setPageFlag(loading);
		}
		if (nextPage != null) {
			nextPage.setPageFlag(loading);
		}
		if (previousPage != null) {
			previousPage.setPageFlag(loading);
		}
	}

	public void reloadHeaderImages() {
		if (moverPage != null) {
			moverPage.requestHeaderImage();
		}
		if (nextPage != null) {
			nextPage.requestHeaderImage();
		}
		if (previousPage != null) {
			previousPage.requestHeaderImage();
		}
	}

	/**
	 * 获取当前月份数据
	 *
	 * @return 当前月份月日历数据
	 */
	public MonthItem getCurrentMonthItem() {
		return (MonthItem) MonthData.getMonthItems().get(monthIndex);
	}

	/**
	 * 重绘所有页面
	 */
	public void refreshPages() {
		if (moverPage != null) {
			moverPage.refresh();
		}
		if (nextPage != null) {
			nextPage.refresh();
		}
		if (previousPage != null) {
			previousPage.refresh();
		}
	}

	/**
	 * 跳转到指定月份
	 *
	 * @param index 月份位置
	 */
	public void goToMonth(int index) {
		// Recomputes hasNext and hasPrevious for the new month, as resetToCurrentMonth does.
		selectMonth(index, true);
	}

	public void selectMonth(int monthIndex, boolean initPages) {
		if (initPages) {
			// With initPages set, the flags follow the index: in a list of 24 months, index 23 has
			// no next month and index 0 has no previous one. An index outside the list leaves
			// monthIndex and the pages untouched.
			hasNext = monthIndex < MonthData.getMonthItems().size() - 1;
			hasPrevious = monthIndex > 0;
		}

		if (monthIndex >= 0 && monthIndex < MonthData.getMonthItems().size()) {
			this.monthIndex = monthIndex;
			// The neighbours are filled before moverPage and then hidden, so the view comes to
			// rest with only the selected month showing. A neighbour position past either end
			// keeps whatever month that page held before.
			prepareNextPage();
			preparePreviousPage();
			MonthItem item = (MonthItem) MonthData.getMonthItems().get(this.monthIndex);
			moverPage.setMonthItem(item);
			moverPage.updateMonth();
			hideNextPage();
			hidePreviousPage();
			// SrlApplication receives the month plus one, while the listener receives the value of
			// getMonth() unchanged.
			SrlApplication.setCurrentMonth(item.getYear(), item.getMonth() + 1);
			if (updateListener != null) {
				item = (MonthItem) MonthData.getMonthItems().get(this.monthIndex);
				updateListener.onMonthChanged(item.getYear(), item.getMonth());
			}
		}
	}

	private void updatePageVisibility() {
		// A negative offset means the container has moved down and uncovered the previous page, a
		// positive offset means it has moved up over the next page, and at zero neither page
		// shows.
		if (scrollContainer.getScrollY() < 0) {
			hideNextPage();
			showPreviousPage();
		} else if (scrollContainer.getScrollY() > 0) {
			showNextPage();
			hidePreviousPage();
		} else {
			hideNextPage();
			hidePreviousPage();
		}
	}

	private void prepareNextPage() {
		// A neighbour index outside the list is skipped and the page keeps its old month; drags
		// and flings toward that side are held back by hasNext and hasPrevious.
		int i = this.monthIndex + 1;
		if (i < MonthData.getMonthItems().size()) {
			MonthItem item = (MonthItem) MonthData.getMonthItems().get(i);
			nextPage.setMonthItem(item);
			nextPage.updateMonth();
		}
	}

	private void preparePreviousPage() {
		int i = this.monthIndex - 1;
		if (i >= 0) {
			MonthItem item = (MonthItem) MonthData.getMonthItems().get(i);
			previousPage.setMonthItem(item);
			previousPage.updateMonth();
		}
	}
}
