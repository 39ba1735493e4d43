/*
 * Wraps an activity's content in a two-page pager so the activity can be dismissed by a swipe.
 * Page 0 is a screen-wide shadow view; page 1 holds the content, with the inherited action bar
 * moved above it. The pager slides to page 1 once it is built. When scrolling settles on page 0,
 * the activity ends without a transition, and the first stop on page 1 calls onContentViewShowed.
 * finish() only slides back to page 0, so the real finish comes from the scroll callback.
 */
package com.dalritec.bquick;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritec.bquick.view.BqViewPager;

import java.util.ArrayList;

/**
 * Bquick手势侧滑页面构建基类 <br/>
 * <p/>
 * 使用说明：<br/>
 * 继承此类的Activity,只要在setContentView()方法中加入属于此Activity的内容
 * 在 onContentViewShowed()中处理加载具体内容数据即可，此类的作用就是自动添加手势侧滑效果，
 * 并把Header移入内容页面
 *
 */
public abstract class BqGestureActivity extends BqActivity implements BqViewPager.OnPageChangeListener
{
	/**
	 * Index 0 is the shadow page and index 1 the content page; onPageScrollStateChanged relies on
	 * these positions.
	 */
	private ArrayList<View> pages = new ArrayList<View>();
	private BqViewPager pager;
	private ContentPagerAdapter contentPagerAdapter;
	private LinearLayout leftView;
	private View contentView;
	/**
	 * Limits onContentViewShowed to one call after each onCreate.
	 */
	private boolean isContentViewShowed;// 是否被显示过

	@Override
	public void setContentView(int layoutResID)
	{
		View view = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		view.setLayoutParams(params);
		setContentView(view);
	}

	/**
	 * Both other overloads end up here. The inherited mask and action bar are moved only after
	 * super.setContentView(pager) has run.
	 */
	@Override
	public void setContentView(View view)
	{
		contentView = view;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		ViewGroup.LayoutParams params;

		// setup pager
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pager = new BqViewPager(this);
		pager.setLayoutParams(params);
		pager.setScrollDuration(6);
		pager.setOnPageChangeListener(this);

		contentPagerAdapter = new ContentPagerAdapter();

		// setup left view
		LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(dm.widthPixels,
				ViewGroup.LayoutParams.MATCH_PARENT);
		leftView = new LinearLayout(this);
		leftView.setLayoutParams(lvp);
		leftView.setOrientation(LinearLayout.HORIZONTAL);

		// 添加阴影
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout pagerMaskView = new FrameLayout(this);
		pagerMaskView.setLayoutParams(params);
		pagerMaskView.setBackgroundResource(R.drawable.pager_mask);
		leftView.addView(pagerMaskView);

		// setup content view
		RelativeLayout.LayoutParams cvp = new RelativeLayout.LayoutParams(dm.widthPixels,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(cvp);

		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout contentRootView = new RelativeLayout(this);
		contentRootView.setLayoutParams(params);
		contentRootView.addView(contentView);

		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout mainContentRootView = new LinearLayout(this);
		mainContentRootView.setLayoutParams(params);
		mainContentRootView.setOrientation(LinearLayout.VERTICAL);
		mainContentRootView.addView(contentRootView);

		pages.add(leftView);
		pages.add(mainContentRootView);

		pager.setAdapter(contentPagerAdapter);
		// Posted so the animated scroll from page 0 to the content page runs after this method has
		// installed the pager as the window content.
		pager.post(new Runnable()
		{
			@Override
			public void run()
			{
				pager.setCurrentItem(1, true);
			}
		});

		/**
		 * 加入BqActivity 刚加好的layout;
		 */
		super.setContentView(pager);

		// mask relayout
		this.contentRootView.removeView(contentMaskView);
		// this.contentRootView above is the inherited field, while contentRootView here is the
		// local RelativeLayout, so the mask view moves onto the content page.
		contentRootView.addView(contentMaskView);

		// header relayout
		rootView.removeView(actionBar);
		// Index 0 puts the action bar above the content in the vertical layout.
		mainContentRootView.addView(actionBar, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isContentViewShowed = false;
	}

	class ContentPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return "";
		}

		/**
		 * The page views are kept in the list and reused, not recreated. The view itself serves as
		 * the key, which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = pages.get(position);
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View view = pages.get(position);
			container.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// state 0: idle
		if (state == BqViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == 0)
		{
			// super.finish is called directly, because this class's finish only scrolls.
			super.finish();
			overridePendingTransition(0, 0);
		}
		else if (state == BqViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == 1
				&& !isContentViewShowed)
		{
			isContentViewShowed = true;
			onContentViewShowed();
		}
	}

	@Override
	public void finish()
	{
		// Scrolling to page 0 makes onPageScrollStateChanged call super.finish once the scroll
		// settles.
		pager.post(new Runnable()
		{
			@Override
			public void run()
			{
				pager.setCurrentItem(0, true);
			}
		});
	}

	@Override
	public View findViewById(int id)
	{
		// Searches only inside contentView, so the moved action bar and the shadow page are not
		// found here. It needs setContentView to have run first, since contentView is null until
		// then.
		return contentView.findViewById(id);
	}

	/**
	 * 内容页面首次滑入并停止滚动后被调用（重要）
	 */
	protected void onContentViewShowed()
	{
	}
}
