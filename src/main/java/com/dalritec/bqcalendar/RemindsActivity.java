/*
 * Base screen for reminder lists, with three tabs held in a ViewPager. Page 0 holds future
 * reminders, page 1 expired reminders and page 2 notes. Subclasses supply the add-button listener
 * through createActionListener and the three lists through loadReminds, and refreshReminds pushes
 * those lists into the pager adapter. Tab buttons and page swipes are kept in step: clicks change
 * the page, and page callbacks move the selector strip and recolour the tab text. A broadcast
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dalritec.bqcalendar;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bqcalendar.utils.Utils;

public abstract class RemindsActivity extends RootActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    protected int screenWidth;
    protected View tabView;
    protected Button rsButton;
    protected Button redsButton;
    protected Button nsButton;
    protected View tabSelectorRoot;
    protected View tabSelector;
    protected ViewPager viewPager;
    protected RemindsPagerAdapter pagerAdapter;
    protected RemindsReceiver remindReceiver;

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each of the three tabs is taken to be one third of this width when the selector is
        // placed.
        screenWidth = dm.widthPixels;

        setContentView(R.layout.activity_reminds);

        // 添加一个新建提醒/记事的按钮
        actionBar.setBackButtonVisibility(true);
        // createActionListener is called here, inside the base onCreate. That runs before any
        // subclass code that follows its super.onCreate call, so the listener must not depend on
        // fields a subclass assigns later.
        actionBar.setActionItem(new BqActionBarItem(null,
                BitmapFactory.decodeResource(
                        getResources(), R.drawable.ic_action_add),
                createActionListener()));

        // tab
        tabView = findViewById(R.id.tab);
        rsButton = (Button) findViewById(R.id.action_rs);
        redsButton = (Button) findViewById(R.id.action_reds);
        nsButton = (Button) findViewById(R.id.action_ns);
        rsButton.setOnClickListener(this);
        redsButton.setOnClickListener(this);
        nsButton.setOnClickListener(this);

        tabSelectorRoot = findViewById(R.id.tab_selector_root);
        tabSelector = findViewById(R.id.tab_selector);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new RemindsPagerAdapter(this, this);
        viewPager.setAdapter(pagerAdapter);

        // 5.0以上系统ActionBar沉浸
        if (com.dalritec.bquick.util.Utils.isLollipop()) {
            actionBar.setElevation(0.0f);
            tabView.setBackgroundColor(Utils.getThemeColor());
        }

        // Called directly so the selector position and tab text colours match the first page as
        // soon as the screen opens.
        onPageSelected(0);

        // 注册通知广播
        remindReceiver = new RemindsReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("BqRemindManager.APPEND_NOTE_BROADCAST");
        filter.addAction("BqRemindManager.DELETED_NOTE_BROADCAST");
        filter.addAction(SrlApplication.getMe().getRemindReceiverAction());
        registerReceiver(remindReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 更新切换Tab的高度线颜色
        if (com.dalritec.bquick.util.Utils.isLollipop()) {
            // On Lollipop and later the tab strip has the theme colour as its background (set in
            // onCreate), so the selector line is white. Otherwise the line takes the theme colour,
            // which is read again on every resume.
            tabSelector.setBackgroundColor(0xFFFFFFFF);
        } else {
            int color = Utils.getThemeColor();
            tabSelector.setBackgroundColor(color);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 注销通知广播
        unregisterReceiver(remindReceiver);
    }

    /**
     * 子类实现该接口指定加号（新建提醒/记事）按钮处理行为
     *
     * @return View.OnClickListener
     */
    protected abstract View.OnClickListener createActionListener();

    /**
     * 子类实现该接口加载当前页:提醒/记事需求的数据
     *
     * @return RemindGroups
     */
    protected abstract RemindGroups loadReminds();

    /**
     * 刷新三类提醒
     */
    protected void refreshReminds() {
        // A null result from loadReminds leaves the adapter's current lists unchanged.
        RemindGroups remindGroups = loadReminds();
        if (remindGroups != null)
            pagerAdapter.setReminds(
                    remindGroups.futureReminds,
                    remindGroups.expiredReminds,
                    remindGroups.noteReminds);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The selector moves a third of the swipe distance because it spans a third of the screen.
        // With screenWidth 1080, position 1 and 540 offset pixels, x = 360 + 180 = 540. The
        // negative scroll shifts the content to the right.
        int x = ((screenWidth / 3) * position) + (positionOffsetPixels / 3);
        tabSelectorRoot.scrollTo(-x, 0);
    }

    @Override
    public void onPageSelected(int position) {
        int x = ((screenWidth / 3) * position);
        tabSelectorRoot.scrollTo(-x, 0);
        // The selected tab's text is opaque white on Lollipop or the theme colour otherwise. The
        // other two tabs are translucent white or grey.
        switch (position) {
            case 0:
                if (com.dalritec.bquick.util.Utils.isLollipop()) {
                    rsButton.setTextColor(0xFFFFFFFF);
                    redsButton.setTextColor(0x99FFFFFF);
                    nsButton.setTextColor(0x99FFFFFF);
                } else {
                    rsButton.setTextColor(Utils.getThemeColor());
                    redsButton.setTextColor(0xFF999999);
                    nsButton.setTextColor(0xFF999999);
                }

                break;
            case 1:
                if (com.dalritec.bquick.util.Utils.isLollipop()) {
                    rsButton.setTextColor(0x99FFFFFF);
                    redsButton.setTextColor(0xFFFFFFFF);
                    nsButton.setTextColor(0x99FFFFFF);
                } else {
                    rsButton.setTextColor(0xFF999999);
                    redsButton.setTextColor(Utils.getThemeColor());
                    nsButton.setTextColor(0xFF999999);
                }
                break;
            case 2:
                if (com.dalritec.bquick.util.Utils.isLollipop()) {
                    rsButton.setTextColor(0x99FFFFFF);
                    redsButton.setTextColor(0x99FFFFFF);
                    nsButton.setTextColor(0xFFFFFFFF);
                } else {
                    rsButton.setTextColor(0xFF999999);
                    redsButton.setTextColor(0xFF999999);
                    nsButton.setTextColor(Utils.getThemeColor());
                }
                break;
            // Any position outside 0 to 2 falls back to the first tab's colours.
            default:
                if (com.dalritec.bquick.util.Utils.isLollipop()) {
                    rsButton.setTextColor(0xFFFFFFFF);
                    redsButton.setTextColor(0x99FFFFFF);
                    nsButton.setTextColor(0x99FFFFFF);
                } else {
                    rsButton.setTextColor(Utils.getThemeColor());
                    redsButton.setTextColor(0xFF999999);
                    nsButton.setTextColor(0xFF999999);
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        if (v == rsButton) {
            // setCurrentItem is skipped when the tapped tab's page is already showing.
            if (viewPager.getCurrentItem() != 0)
                viewPager.setCurrentItem(0);
        } else if (v == redsButton) {
            if (viewPager.getCurrentItem() != 1)
                viewPager.setCurrentItem(1);
        } else if (v == nsButton) {
            if (viewPager.getCurrentItem() != 2)
                viewPager.setCurrentItem(2);
        }
    }
}
