/*
 * Builds one month card as two side-by-side panes: a calendar under a header image, and a pane
 * with titles, reminds, a remind input and a footer image. These are filled from the current
 * MonthItem. bindMonthItem sets titles, lunar data, dates and reminds, and first tries the header
 * bitmap cached in SrlApplication, asking the image loader only when no usable bitmap is cached.
 * Loader results come back through onFinished, which caches them and posts the bitmap for display,
 * and setHeaderBgImageWithAnimation fades it in. headerBitmap holds the bitmap loaded on a help
 * click until the next header change releases it.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalritec.bqcalendar.CustomCardHeadImageActivity;
import com.dalritec.bqcalendar.MainActivity;
import com.dalritec.bqcalendar.R;
import com.dalritec.bqcalendar.SrlApplication;
import com.dalritec.bqcalendar.utils.CalendarUtils;
import com.dalritec.bqcalendar.utils.MonthData;
import com.dalritec.bqcalendar.utils.MonthItem;
import com.dalritec.bquick.BqRemindManager;
import com.dalritec.bquick.LoadTask;
import com.dalritec.bquick.LoadTaskListener;
import com.dalritec.remind.RemindInputDialog;

import java.util.LinkedList;

/**
 * 月份卡片界面
 */
@RemoteViews.RemoteView
public class FinalCardMonthPageView extends MonthPageView implements View.OnClickListener, LoadTaskListener {
	// 标题栏背景图片
	private View titleRoot;
	/**
	 * Both image views always show the same header bitmap; every method here that sets one also
	 * sets the other.
	 */
	private ImageView backgroundImage;
    private ImageView footerImage;

    /**
     * Set only by the help click; releaseHeaderBitmap passes it to SrlApplication.recycleBitmap
     * and clears it whenever another header is applied.
     */
    private Bitmap headerBitmap = null;

	/**
	 * FinalCardMonthListScrollView sets this true only for the page showing the selected month,
	 * and only that page reports a cached header through SrlApplication.notifyHeaderShown.
	 */
	boolean isMoverPage;

	public FinalCardMonthPageView(Context context) {
		super(context);
	}

	public FinalCardMonthPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FinalCardMonthPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initContentViews() {
		// ScrollView
		scrollView = new MonthScrollView(getContext());
		scrollView.setOnScrollListener(this);
		addView(scrollView);

		// --------------------------------------------------scroll_l
		RelativeLayout scrollL = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_main_month_content_calendar_final, null);
		// --------------------------------------------------scroll_r
		RelativeLayout scrollR = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_main_month_content_operator_final, null);

		// The calendar layout and the operator layout are inflated without a parent and handed to
		// scrollView as its two children; the views below are looked up inside them.
		scrollView.setChildViews(scrollL, scrollR);

		// --------------------------------------------------日历主体
		// 日历主体
		monthView = (MonthView) scrollL.findViewById(R.id.items);
        titleRoot = scrollL.findViewById(R.id.title_root);
		backgroundImage = (ImageView) scrollL.findViewById(R.id.month_bg);
		titleView = (TextView) scrollL.findViewById(R.id.title);
		subTitleView = (TextView) scrollL.findViewById(R.id.sub_title);
		// 周信息
		weekTitleView = (MonthWeekTitleView) scrollL.findViewById(R.id.week);

		// --------------------------------------------------操作区域
		// 操作区域
		operTitleView = (TextView) scrollR.findViewById(R.id.oper_title);
		operSubTitleView = (TextView) scrollR.findViewById(R.id.oper_sub_title);
		weekTitleView.setShowBottomLine(false);

		// 提醒相关
		remindTipView = (TextView) scrollR.findViewById(R.id.remind_tip);// 提示信息
		remindsView = (OperatorRemindsView) scrollR.findViewById(R.id.reminds);// 节日、任务提醒
        footerImage = (ImageView) scrollR.findViewById(R.id.oper_footer);
        // The help button sits in the calendar pane and the remind input in the operator pane;
        // both clicks go to onClick.
        scrollL.findViewById(R.id.help).setOnClickListener(this);
		scrollR.findViewById(R.id.remind_input).setOnClickListener(this);

        scrollL.setBackgroundResource(R.drawable.ic_final_card_background);
        scrollR.setBackgroundResource(R.drawable.ic_final_card_background);
	}

	@Override
	protected void bindMonthItem(MonthItem monthItem) {
		// 月份对象
		if (currentItem != null) {
			// -------------------------------------------设置颜色
			if (!loadCachedHeader()) {
				// Reached only when the cache had no usable bitmap for this month; by then
				// loadCachedHeader has already cleared both image views.
				requestHeaderImage();
			}

			// -------------------------------------------设置数据
			// 年/月
			int year = currentItem.getYear();
			// The month is shifted by one for display and for the cache key. getMonth() 2 gives
			// the title "3" and the operator title "03", while 11 gives "12" for both.
			int month = currentItem.getMonth() + 1;

			String yearString = String.format("%d", year);

			weekTitleView.refreshTitles();
			titleView.setText(String.format("%d", month));
			subTitleView.setText(yearString);
			operTitleView.setText(String.format(month < 10 ? "0%d" : "%d", month));
			// These two titles take the theme colour here, and applyPageColor sets them to the
			// page colour, so whichever of the two methods ran last decides what shows.
			operTitleView.setTextColor(CalendarUtils.getThemeColor());
			operSubTitleView.setText(yearString);
			operSubTitleView.setTextColor(CalendarUtils.getThemeColor());

			// 日历主体
			// 日历视图
			monthView.setOnItemClickListener(MonthData.getOnItemClickListener());
			monthView.setLunars(MonthData.getLunars(currentItem.getYear(), currentItem.getMonth(), monthView.getLunars()));
			monthView.setDate(currentItem.getYear(), currentItem.getMonth(), MonthData.getTodayYear(), MonthData.getTodayMonth(), MonthData.getTodayDay());

			// 提醒
			LinkedList<BqRemindManager.Remind> milestones = new LinkedList<>();
			// One-off reminds come first and repeating ones after them, in a new list built on
			// every bind.
			milestones.addAll(BqRemindManager.getInstance().getReminds(currentItem.getYear(), currentItem.getMonth()));
			milestones.addAll(BqRemindManager.getInstance().getRepeatReminds(currentItem.getYear(), currentItem.getMonth()));
			monthView.setReminds(milestones);

			monthView.refreshItems();
		}
	}

	@Override
	protected void applyPageColor(int color) {
        titleRoot.setBackgroundColor(color);

		operTitleView.setTextColor(color);
		operSubTitleView.setTextColor(color);

		weekTitleView.refreshTitles();
		monthView.refreshItems();
	}

	@Override
	public void onProgress(LoadTask task, float progress) {
	}

	@Override
	public void onFinished(LoadTask task) {
		// Reached for the month the page still shows; the result is saved under it, even when it
		// is null. View.post shows it on the UI thread.
		Bitmap bitmap = (Bitmap) task.getResultReference().get();
		// The key is the year and the month plus one, the same key loadCachedHeader reads on the
		// next bind.
		SrlApplication.saveHeaderBitmap(currentItem.getYear(), currentItem.getMonth() + 1, bitmap);
        if (bitmap != null) {
            backgroundImage.post(new HeaderBitmapRunnable(this, bitmap));
        }
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.remind_input) {
			// Opens the remind input for day 1 of the page's month, with the month passed as
			// getMonth() returns it.
			RemindInputDialog remindInput = new RemindInputDialog(getContext(), currentItem.getYear(), currentItem.getMonth(), 1, true);
			remindInput.show(true);
		} else if (v.getId() == R.id.help) {
            Context context = getContext();
            // Does nothing unless the page sits in MainActivity, which receives the result under
            // request code 9001.
            if (context instanceof MainActivity) {
                int year = currentItem.getYear();
                int month = currentItem.getMonth() + 1;
                Intent intent = new Intent(getContext(), CustomCardHeadImageActivity.class);
                intent.putExtra("Year", year);
                intent.putExtra("Month", month);
                ((MainActivity) context).startActivityForResult(intent, 9001);
                // The header for this month is then loaded through SrlApplication.loadHeaderBitmap
                // and shown in both views. It is kept in headerBitmap so the next header change
                // releases it.
                headerBitmap = SrlApplication.loadHeaderBitmap(year, month, true);
                backgroundImage.setImageBitmap(headerBitmap);
                footerImage.setImageBitmap(headerBitmap);
            }
		}
	}

    private void releaseHeaderBitmap() {
        SrlApplication.recycleBitmap(headerBitmap);
        headerBitmap = null;
    }

    final void setHeaderBgImageWithAnimation(Bitmap bitmap) {
        // Any fade still running is cleared first. Both views take the new bitmap before the old
        // headerBitmap is released, so neither still refers to it at that point. Only the
        // background image fades, from alpha 0 to 1 over 200 ms, and a null bitmap just clears
        // both views.
        backgroundImage.clearAnimation();
        backgroundImage.setImageBitmap(bitmap);
        footerImage.setImageBitmap(bitmap);
        releaseHeaderBitmap();
        if (bitmap != null) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(200);
            anim.setAnimationListener(new HeaderFadeListener(this));
            backgroundImage.startAnimation(anim);
        }
    }

    public boolean loadCachedHeader() {
        boolean ret = false;

        final int year = currentItem.getYear();
        final int month = currentItem.getMonth() + 1;

        // 所有页面都加载缓存的图片(或者取消图片)
        Bitmap image = SrlApplication.getCachedHeaderBitmap(year, month);
        // A recycled cached bitmap counts as missing. In both branches the views change first and
        // headerBitmap is released after; a false result makes bindMonthItem start a load.
        if (image != null && !image.isRecycled()) {
            backgroundImage.setImageBitmap(image);
            footerImage.setImageBitmap(image);
            releaseHeaderBitmap();
            if (isMoverPage) {
                SrlApplication.notifyHeaderShown(year, month);
            }
            ret = true;
        } else {
            backgroundImage.setImageBitmap(null);
            footerImage.setImageBitmap(null);
            releaseHeaderBitmap();
            ret = false;
        }

        return ret;
    }

    public void requestHeaderImage() {
        final int year = currentItem.getYear();
        final int month = currentItem.getMonth() + 1;
        String category = CalendarUtils.getHeaderImageKey(year, month);
        // A null or empty key starts no load, and the image views stay as loadCachedHeader left
        // them.
        if (!TextUtils.isEmpty(category)) {
            // The listener keeps the month asked for: once the page shows another month, the
            // result is only cached under its own month.
            SrlApplication.getInstance().getImageLoader().load(category, new LoadTaskListener() {
                @Override
                public void onProgress(LoadTask task, float progress) {
                    FinalCardMonthPageView.this.onProgress(task, progress);
                }

                @Override
                public void onFinished(LoadTask task) {
                    if (year == currentItem.getYear() && month == currentItem.getMonth() + 1) {
                        FinalCardMonthPageView.this.onFinished(task);
                    } else {
                        SrlApplication.saveHeaderBitmap(year, month, (Bitmap) task.getResultReference().get());
                    }
                }
            });
        }
    }

    public void setIsMoverPage(boolean isMoverPage) {
        this.isMoverPage = isMoverPage;
    }
}
