/*
 * Hosts the calendar fragment for the chosen month style and keeps the action bar in step with it.
 * changeFragmentTab sets the settings and search items and calls showFragmentTab. showFragmentTab
 * swaps in the fragment of that style, carries over the first visible month, and registers this
 * activity as its listener. The fragment reports month changes to onDateChanged, which switches
 * the title between today's date and a prompt, and tapping back scrolls to today. Style changes
 * arrive through onUpdateMonthStyle and repeat the swap.
 */
package com.dalritec.bqcalendar;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqActionBarItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends RootActivity implements CalendarFragment.OnActionListener {

    /**
     * Page index of the month a newly created fragment should open at; -1 means none has been
     * recorded, and the last recorded value is kept for later swaps.
     */
    private int showPosition = -1;

    @Override
    protected void onActionBarBackgroundChanged(int color) {
        super.onActionBarBackgroundChanged(color);
        // Guarded because calendarFragment is null until showFragmentTab has run.
        if (calendarFragment != null) {
            calendarFragment.onActionBarBackgroundChanged(color);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 切换日历模式Tab
        CalendarFragment.Style style = Utils.getCalendarMonthStyle();
        changeFragmentTab(style);

        showTodayTitle();

        // The back button does not leave the screen; it jumps the calendar to today.
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToday();
            }
        });

        // 是否显示使用指南
        if (Utils.checkShowGuide()) {
            startActivity(new Intent(this, GuideActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MonthDataHelper.clearMonthPageState();
    }

    @Override
	public void onDateChanged(int year, int month, boolean isShowingCurrentMonth) {
        // Shows today's date for the current month and a tap-to-return prompt otherwise, which
        // goes with the back click listener set in onCreate.
        if (isShowingCurrentMonth) {
            showTodayTitle();
        } else {
            actionBar.setTitle("\t点击回今天");
        }
	}

	@Override
	public void onUpdateMonthStyle(CalendarFragment.Style style) {
		super.onUpdateMonthStyle(style);
		// 切换日历模式Tab
		changeFragmentTab(style);
	}

    private CalendarFragment calendarFragment;
    private void changeFragmentTab(CalendarFragment.Style style) {
        actionBar.setActionItem(
                new BqActionBarItem(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_setting), settingClickListener),
                new BqActionBarItem(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_search), searchClickListener));
		showFragmentTab(style);
	}

	private void showFragmentTab(CalendarFragment.Style style) {
        FragmentManager fm = getSupportFragmentManager();
        // get current and remove
        List<Fragment> fragments = fm.getFragments();
        // Every fragment but the one of the wanted style (restored after a rotation, or the shown
        // one) is removed. Before that, the first month of the visible calendar is kept so the new
        // style opens at the same month.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (style.getFlag().equals(fragment.getTag())) continue;
                if (fragment.isVisible() && fragment instanceof CalendarFragment) {
                    CalendarFragment cf = (CalendarFragment) fragment;
                    MonthDataHelper.MonthItem monthItem = cf.getFirstVisibleItem();
                    if (monthItem != null) {
                        showPosition = MonthDataHelper.getPosition(monthItem.getYear(), monthItem.getMonth());
                    }
                }
                // Commits that allow state loss let the swap run even after state has been saved,
                // but the change may then be lost if the activity is restored.
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        // add next
        Fragment fragment = fm.findFragmentByTag(style.getFlag());
        if (fragment == null) {
            try {
                // The style supplies the class, which is created through its no-argument
                // constructor; the saved page index goes along as the ShowPosition argument.
                fragment = style.getCls().newInstance();
                // set position
                Bundle args = new Bundle();
                args.putInt("ShowPosition", showPosition);
                fragment.setArguments(args);
                fm.beginTransaction().add(R.id.container, fragment, style.getFlag()).commitAllowingStateLoss();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            fm.beginTransaction().attach(fragment).commitAllowingStateLoss();
        }

        // set listener
        calendarFragment = (CalendarFragment) fragment;
        calendarFragment.setOnActionListener(this);
    }
    
    private void showToday() {
    	if (calendarFragment != null) {
            calendarFragment.scrollToToday();
    	}
        showTodayTitle();
    }
    
    private void showTodayTitle() {
        Calendar ca = Calendar.getInstance();
        // The weekday name is built into the pattern, and M and d give month and day without
        // padding; for example, May 3 ends in 5月3日.
        SimpleDateFormat sdf = new SimpleDateFormat(String.format("\t今天%s\t\tM月d日", Utils.getWeekString(ca.get(Calendar.DAY_OF_WEEK) - 1)));
        actionBar.setTitle(sdf.format(ca.getTime()));
    }
    
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	if (calendarFragment != null) {
        		// Search opens the fragment's date selection dialog.
        		calendarFragment.showSelectDateDialog();
        	}
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
        }
    };
    
}
