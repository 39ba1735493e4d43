/*
 * Shows a month list for picking a date. start stores the caller's item-click listener and
 * launches the screen; onCreate adds or reuses the list fragment and passes that listener on. A
 * press on the root closes the screen. The search button opens a year and month dialog, and its
 * result scrolls the list to that month.
 */
package com.dalritec.bqcalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dalritec.bqcalendar.adapter.FlowMonthPageAdapter;
import com.dalritec.bqcalendar.fragment.SelectDateFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.remind.SelectDateDialog;

public class SelectDateActivity extends RootActivity implements View.OnTouchListener, View.OnClickListener, SelectDateDialog.OnCompleteListener {

	/**
	 * Static, so it outlives instances; each start() call replaces the listener used by the next
	 * created screen, and closing the screen clears it.
	 */
	private static MonthView.OnItemClickListener onItemClickListener;
	
	public static void start(Context context, int year, int month, int day, MonthView.OnItemClickListener listener) {
		onItemClickListener = listener;
		final Intent intent = new Intent(context, SelectDateActivity.class);
		intent.putExtra("Year", year);
		intent.putExtra("Month", month);
		intent.putExtra("Day", day);
		context.startActivity(intent);
	}
	
	private SelectDateFragment selectDateFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_date);
		actionBar.setVisibility(View.GONE);
		
		// A press that reaches the root, outside child views that consume it, closes the screen.
		findViewById(R.id.root).setOnTouchListener(this);
		findViewById(R.id.title_line).setBackgroundColor(Utils.getThemeColor());
		findViewById(R.id.search).setOnClickListener(this);
		
		// After a rotation the restored month list is kept and gets the listener again.
		selectDateFragment = (SelectDateFragment) getSupportFragmentManager().findFragmentByTag("SelectDateFragment");
		if (selectDateFragment == null) {
			selectDateFragment = new SelectDateFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, selectDateFragment, "SelectDateFragment")
				.commit();
		}
		selectDateFragment.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen lets go of the caller's listener; a re-created one still needs it.
		if (isFinishing()) onItemClickListener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.root:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				finish();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			SelectDateFragment fragment = selectDateFragment;
			FlowMonthPageAdapter adapter = fragment.getAdapter();
			// The month on the list's current page sets the dialog's starting selection.
			MonthDataHelper.MonthItem monthItem = adapter.getItem(fragment.checkShowPosition());
			// The second argument is a count of years, start to end inclusive; for example, 1900
			// to 2100 gives 201.
			SelectDateDialog dlg = new SelectDateDialog(this, MonthDataHelper.getStartYear(), MonthDataHelper.getEndYear() - MonthDataHelper.getStartYear() + 1, this);
			// The dialog works with months 1 to 12, so the zero-based month is raised by one here
			// and lowered again in onSelectDateCompleted.
			dlg.setSelectDate(monthItem.getYear(), monthItem.getMonth() + 1);
			dlg.show();
			break;
		}
	}

	@Override
	public void onSelectDateCompleted(int year, int month) {
		// Turns the dialog month back to zero-based and scrolls to that month's page; for example,
		// dialog month 3 becomes index 2.
		int position = MonthDataHelper.getPosition(year, month -1);
		selectDateFragment.setSelection(position);
	}

}
