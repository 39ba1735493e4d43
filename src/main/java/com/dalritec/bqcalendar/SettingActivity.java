/*
 * Settings screen that saves the user's theme colour, calendar style, first weekday and month
 * layout through Utils, and also offers update, feedback, share and help actions. Each choice
 * follows the same path: a click or a picked colour saves the value, then the update*SelectState
 * methods re-read the saved values and redraw their section, and a receiver is told so other
 * screens redraw too. The sections tint their selected control with the theme colour, so a colour
 * change redraws all of them and the update row. The update row mirrors the shared UpdateManager's
 * status: the activity registers as its listener in onCreate, unregisters in onDestroy, and
 * redraws the row on each callback.
 */
package com.dalritec.bqcalendar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.utils.ActionBarColorReceiver;
import com.dalritec.bqcalendar.utils.MonthStyleReceiver;
import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bqcalendar.views.ActionBarColorSelectItemView;
import com.dalritec.bqcalendar.views.MonthWeekTitleView;
import com.dalritec.bqcalendar.wxapi.WeChatHelper;
import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.BqColorPickerDialog;

import java.io.File;

public class SettingActivity extends RootActivity implements View.OnClickListener, BqColorPickerDialog.OnColorPickedListener, UpdateManager.OnUpdateStatusListener {
	/**
	 * Selectable colour swatches; index i shows actionBarColors[i], and the last entry is the same
	 * view as customColorItem.
	 */
	private ActionBarColorSelectItemView[] colorItems;
	private ActionBarColorSelectItemView customColorItem;

	private Button checkUpdate;
	private TextView checkUpdateVersion;
	private ProgressBar checkUpdateProgress;
	/**
	 * Set only when the user presses the check button from the idle state, so onCheckCompleted
	 * shows the up-to-date toast for that check and not for the automatic check started in
	 * onCreate; it is cleared after every completed check.
	 */
	private boolean isManualUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		actionBar.setBackButtonVisibility(true);
		// helpClickListener is a field initializer, so it is already assigned when onCreate passes
		// it here.
		actionBar.setActionItem(new BqActionBarItem(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_help), helpClickListener));

		findViewById(R.id.style).setVisibility(View.VISIBLE);
		findViewById(R.id.themes).setVisibility(View.VISIBLE);
		findViewById(R.id.month_style).setVisibility(View.VISIBLE);
		findViewById(R.id.feedback).setVisibility(View.VISIBLE);
		findViewById(R.id.version).setVisibility(View.VISIBLE);

		findViewById(R.id.week_style_sunday_switch).setOnClickListener(this);
		findViewById(R.id.week_style_monday_switch).setOnClickListener(this);
		findViewById(R.id.style_button1).setOnClickListener(this);
		findViewById(R.id.style_button2).setOnClickListener(this);
		findViewById(R.id.style_button3).setOnClickListener(this);

		findViewById(R.id.month_style_flow_switch).setOnClickListener(this);
		findViewById(R.id.month_style_card_switch).setOnClickListener(this);

		findViewById(R.id.custom_color).setOnClickListener(this);
		customColorItem = (ActionBarColorSelectItemView)findViewById(R.id.color_item_custom);
		customColorItem.setColor(Utils.getCustomColor());
		// Paired by index with colorItems below, so both arrays must keep the same length and
		// order, with the custom colour last in each; the first four colours go to color_item_5 to
		// 8 and the next four to color_item_1 to 4.
		int[] actionBarColors = new int[] {
				0xFFF17D18,
				0xFFDF5948,
				0xFFB17EC3,
				0xFFF4A3A3,
				0xFF547BCA,
				0xFF1BA9BA,
				0xFF00C9B8,
				0xFF33B679,
				Utils.getCustomColor()
		};
		colorItems = new ActionBarColorSelectItemView[] {
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_5),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_6),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_7),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_8),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_1),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_2),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_3),
				(ActionBarColorSelectItemView)findViewById(R.id.color_item_4),
				customColorItem
		};
		for (int i = 0; i < colorItems.length; ++i) {
			int color = actionBarColors[i];
			colorItems[i].setColor(color);
			colorItems[i].setOnClickListener(this);
        }
        // Draw every section from the saved settings before the user touches anything.
        updateColorItemViewsSelectState();
        updateStyleViewsSelectState();
        updateMonthStyleViewsSelectState();

		findViewById(R.id.action_feedback).setOnClickListener(this);
		findViewById(R.id.action_share).setOnClickListener(this);

		checkUpdate = (Button)findViewById(R.id.action_check_update);
		checkUpdate.setOnClickListener(this);
		checkUpdateVersion = (TextView)findViewById(R.id.setting_version);
		checkUpdateProgress = (ProgressBar)findViewById(R.id.setting_version_progress);

		// Register before calling checkUpdate so the check's start and completion callbacks reach
		// this activity; the row is drawn once first to show the current status, and because
		// isManualUpdate stays false an up-to-date result is silent.
		UpdateManager updateManager = UpdateManager.getInstance(this);
		updateManager.registerUpdateStatusListener(this);
		updateCheckUpdateStatus();
		updateManager.checkUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UpdateManager updateManager = UpdateManager.getInstance(this);
		// UpdateManager is a shared instance, so unregistering here stops status callbacks from
		// reaching a destroyed activity.
		updateManager.unregisterUpdateStatusListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any swatch, the custom one included, makes its colour the theme colour; all sections and
		// the update row are then redrawn because their highlight colour is the theme colour.
		if (v instanceof ActionBarColorSelectItemView) {
			ActionBarColorSelectItemView itemView = (ActionBarColorSelectItemView)v;
			Utils.setThemeColor(itemView.getColor());
			updateColorItemViewsSelectState();
			updateStyleViewsSelectState();
			updateMonthStyleViewsSelectState();
			updateCheckUpdateStatus();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.style_button1) {
			// The values -1, 0 and 1 for the three buttons are the same ones
			// updateStyleViewsSelectState tests to highlight style1, style2 and style3.
			Utils.setCalendarShowStyle(-1);
			updateStyleViewsSelectState();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.style_button2) {
			Utils.setCalendarShowStyle(0);
			updateStyleViewsSelectState();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.style_button3) {
			Utils.setCalendarShowStyle(1);
			updateStyleViewsSelectState();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.week_style_sunday_switch) {
			// A CheckBox toggles itself on click, but the redraw unchecks both week switches and
			// checks only the saved one, so clicking a checked switch leaves it checked and the
			// pair acts like a radio group.
			Utils.setWeekShowStyle(MonthWeekTitleView.STYLE_FIRST_SUNDAY);
			updateStyleViewsSelectState();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.week_style_monday_switch) {
			Utils.setWeekShowStyle(MonthWeekTitleView.STYLE_FIRST_MONDAY);
			updateStyleViewsSelectState();
			ActionBarColorReceiver.updateActionBarBackgroundColor();
		} else if (v.getId() == R.id.month_style_flow_switch) {
			// Month layout changes notify MonthStyleReceiver instead of the action bar receiver;
			// the same redraw keeps the two switches exclusive.
			Utils.setCalendarMonthStyle(CalendarFragment.Style.FLOW);
			updateMonthStyleViewsSelectState();
			MonthStyleReceiver.updateMonthStyle();
		} else if (v.getId() == R.id.month_style_card_switch) {
			Utils.setCalendarMonthStyle(CalendarFragment.Style.CARD);
			updateMonthStyleViewsSelectState();
			MonthStyleReceiver.updateMonthStyle();
		} else if (v.getId() == R.id.custom_color) {
			// Opens on the current custom colour; the result arrives in onColorPicked.
			BqColorPickerDialog colorPickerDialog = new BqColorPickerDialog(this, customColorItem.getColor());
			colorPickerDialog.setOnColorPickedListener(this);
			colorPickerDialog.show();
		} else if (v.getId() == R.id.action_feedback) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (v.getId() == R.id.action_share) {
			WeChatHelper weChatHelper = WeChatHelper.getInstance(this);
			weChatHelper.sendDownloadUrlToWeChatTimeline(this);
		} else if (v.getId() == R.id.action_check_update) {
			UpdateManager updateManager = UpdateManager.getInstance(this);
			int status = updateManager.getStatus();
			// Each press advances the update flow one step by status: idle, or any unknown status,
			// starts a manual check; updatable starts the download; installable installs; checking
			// and downloading are ignored.
			switch (status) {
				default: case UpdateManager.UpdateStatus.IDLE:
					isManualUpdate = true;
					updateManager.checkUpdate();
					break;
				case UpdateManager.UpdateStatus.CHECKING: {
					// 正在检查，什么都不做
				} break;
				case UpdateManager.UpdateStatus.UPDATABLE: {
					updateManager.downloadUpdate();
				} break;
				case UpdateManager.UpdateStatus.DOWNLOADING: {
					// 正在下载，什么都不做
				} break;
				case UpdateManager.UpdateStatus.INSTALLABLE: {
					updateManager.installUpdate();
					// installUpdate goes back to IDLE without telling the listeners
					updateCheckUpdateStatus();
				} break;
			}
		}
	}

	@Override
	public void onColorPicked(int color) {
		// Saves the colour as both the custom colour and the theme colour, then puts it on
		// customColorItem so the equality test in updateColorItemViewsSelectState marks that
		// swatch as selected.
		Utils.setCustomColor(color);
		Utils.setThemeColor(color);
		customColorItem.setColor(color);
		updateColorItemViewsSelectState();
		updateStyleViewsSelectState();
		updateMonthStyleViewsSelectState();
		updateCheckUpdateStatus();
		ActionBarColorReceiver.updateActionBarBackgroundColor();
	}

	@Override
	public void onStartCheck() {
		updateCheckUpdateStatus();
	}

	@Override
	public void onCheckCompleted() {
		// A manual check that ends back in IDLE found nothing newer, so only then is the
		// up-to-date toast shown; the flag is cleared either way so later automatic checks stay
		// silent.
		updateCheckUpdateStatus();
		UpdateManager updateManager = UpdateManager.getInstance(this);
		if (isManualUpdate && updateManager.getStatus() == UpdateManager.UpdateStatus.IDLE) {
			Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
		isManualUpdate = false;
	}

	@Override
	public void onStartDownload(File saveFile) {
		updateCheckUpdateStatus();
	}

	@Override
	public void onDownloadCompleted(File saveFile) {
		updateCheckUpdateStatus();
	}

	/**
	 * Selection is by colour equality, so if the custom colour equals a preset both swatches show
	 * as selected, and a theme colour matching none selects nothing.
	 */
	private void updateColorItemViewsSelectState() {
		int themeColor = Utils.getThemeColor();
		for (ActionBarColorSelectItemView colorItem : colorItems) {
			colorItem.setSelected(colorItem.getColor() == themeColor);
		}
	}

	/**
	 * Resets all three style labels to grey and clears their icons, then highlights only the one
	 * whose value matches the saved show style; a value other than -1, 0 or 1 leaves all of them
	 * unhighlighted. The week switches are redrawn the same way below, reusing cmp for the saved
	 * week style.
	 */
	private void updateStyleViewsSelectState() {
		int themeColor = Utils.getThemeColor();
		int cmp = Utils.getCalendarShowStyle();
		TextView style1 = (TextView) findViewById(R.id.style1);
		TextView style2 = (TextView) findViewById(R.id.style2);
		TextView style3 = (TextView) findViewById(R.id.style3);
		style1.setTextColor(0xFFCCCCCC);
		style2.setTextColor(0xFFCCCCCC);
		style3.setTextColor(0xFFCCCCCC);
		ImageView icon1 = (ImageView) findViewById(R.id.style_icon1);
		ImageView icon2 = (ImageView) findViewById(R.id.style_icon2);
		ImageView icon3 = (ImageView) findViewById(R.id.style_icon3);
		icon1.setImageBitmap(null);
		icon2.setImageBitmap(null);
		icon3.setImageBitmap(null);
		if (cmp == -1) {
			style1.setTextColor(themeColor);
			icon1.setImageBitmap(getSelectedStyleBitmap(300, 300));
		} else if (cmp == 0) {
			style2.setTextColor(themeColor);
			icon2.setImageBitmap(getSelectedStyleBitmap(300, 300));
		} else if (cmp == 1) {
			style3.setTextColor(themeColor);
			icon3.setImageBitmap(getSelectedStyleBitmap(300, 300));
		}

		int unselectedColor = 0xFFCCCCCC;
		CheckBox weekStyleSunday = (CheckBox) findViewById(R.id.week_style_sunday_switch);
		CheckBox weekStyleMonday = (CheckBox) findViewById(R.id.week_style_monday_switch);
		// Unselected switches get a drawable tinted grey, and the selected one gets the drawable
		// from the one-argument overload.
		weekStyleSunday.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this, unselectedColor));
		weekStyleMonday.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this, unselectedColor));
		weekStyleSunday.setTextColor(unselectedColor);
		weekStyleMonday.setTextColor(unselectedColor);
		weekStyleSunday.setChecked(false);
		weekStyleMonday.setChecked(false);
		cmp = Utils.getWeekShowStyle();
		if (cmp == MonthWeekTitleView.STYLE_FIRST_SUNDAY) {
			weekStyleSunday.setChecked(true);
			weekStyleSunday.setTextColor(themeColor);
			weekStyleSunday.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this));
		} else if (cmp == MonthWeekTitleView.STYLE_FIRST_MONDAY) {
			weekStyleMonday.setChecked(true);
			weekStyleMonday.setTextColor(themeColor);
			weekStyleMonday.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this));
		}
	}

	/**
	 * The tip always takes the theme colour and its wording follows the selected layout; if
	 * neither layout is saved, it keeps its previous text.
	 */
	private void updateMonthStyleViewsSelectState() {
		int themeColor = Utils.getThemeColor();
		CalendarFragment.Style style = Utils.getCalendarMonthStyle();
		int unselectedColor = 0xFFCCCCCC;
		CheckBox style1 = (CheckBox) findViewById(R.id.month_style_flow_switch);
		CheckBox style2 = (CheckBox) findViewById(R.id.month_style_card_switch);
		style1.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this, unselectedColor));
		style2.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this, unselectedColor));
		style1.setTextColor(unselectedColor);
		style2.setTextColor(unselectedColor);
		style1.setChecked(false);
		style2.setChecked(false);
		TextView tip = (TextView) findViewById(R.id.month_style_tip);
		tip.setTextColor(themeColor);
		if (style == CalendarFragment.Style.FLOW) {
			style1.setChecked(true);
			style1.setTextColor(themeColor);
			style1.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this));
			tip.setText(R.string.flow_month_touch_tip);
		} else if (style == CalendarFragment.Style.CARD) {
			style2.setChecked(true);
			style2.setTextColor(themeColor);
			style2.setButtonDrawable(Utils.getRemindSwitchButtonDrawable(this));
			tip.setText(R.string.card_month_touch_tip);
		}
	}

	private View.OnClickListener helpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(SettingActivity.this, GuideActivity.class));
		}
	};

	/**
	 * Draws the selection mark: a 2dp theme-coloured frame round the whole bitmap plus a filled
	 * triangle in the bottom-right corner. For 300x300 the triangle's corners are (300,180),
	 * (180,300) and (300,300), covering the last 40% of each side. A zero or negative size returns
	 * null, which setImageBitmap takes as clearing the image, as the callers already do.
	 */
	private Bitmap getSelectedStyleBitmap(int w, int h) {
		Bitmap bmp = null;
		if (w > 0 && h > 0) {
			int themeColor = Utils.getThemeColor();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(com.dalritec.bquick.util.Utils.dp2px(this, 2));
			paint.setColor(themeColor);
			paint.setStyle(Paint.Style.STROKE);
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawRect(0.0f, 0.0f, w, h, paint);
			paint.setStrokeWidth(com.dalritec.bquick.util.Utils.dp2px(this, 1));
			paint.setStyle(Paint.Style.FILL);
			Path path = new Path();
			path.moveTo(w, h * 0.6f);
			path.lineTo(w * 0.6f, h);
			path.lineTo(w, h);
			canvas.drawPath(path, paint);
		}
		return bmp;
	}

	/**
	 * Maps the UpdateManager status to the button text, the version line, its colour and the
	 * spinner. The spinner shows only while checking or downloading, and the version line is grey
	 * for idle and checking and theme-coloured once an update exists; an unknown status is drawn
	 * as idle.
	 */
	private void updateCheckUpdateStatus() {
		UpdateManager updateManager = UpdateManager.getInstance(this);
		int status = updateManager.getStatus();
		switch (status) {
			default: case UpdateManager.UpdateStatus.IDLE: {
				checkUpdate.setText(getString(R.string.setting_check_idle));
				try {
					// If the app's own package cannot be found, the exception is printed and the
					// version line keeps its previous text.
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					checkUpdateVersion.setText("已是最新版本：v" + version);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				checkUpdateVersion.setTextColor(0xFFAAAAAA);
				checkUpdateProgress.setVisibility(View.GONE);
			} break;
			case UpdateManager.UpdateStatus.CHECKING: {
				checkUpdate.setText(getString(R.string.setting_check_checking));
				try {
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    checkUpdateVersion.setText("当前版本：v" + version);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				checkUpdateVersion.setTextColor(0xFFAAAAAA);
				checkUpdateProgress.setVisibility(View.VISIBLE);
			} break;
			case UpdateManager.UpdateStatus.UPDATABLE: {
				checkUpdate.setText(getString(R.string.setting_check_updatable));
                try {
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // The updatable, downloading and installable branches dereference
                    // getUpdateResponse(), so it must be non-null whenever the manager reports one
                    // of those states.
                    String newVer = updateManager.getUpdateResponse().version;
                    checkUpdateVersion.setText("v" + version + " -> " + "v" + newVer);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
				checkUpdateVersion.setTextColor(Utils.getThemeColor());
				checkUpdateProgress.setVisibility(View.GONE);
			} break;
			case UpdateManager.UpdateStatus.DOWNLOADING: {
				checkUpdate.setText(getString(R.string.setting_check_downloading));
				String version = updateManager.getUpdateResponse().version;
				checkUpdateVersion.setText("最新版本：v" + version);
				checkUpdateVersion.setTextColor(Utils.getThemeColor());
				checkUpdateProgress.setVisibility(View.VISIBLE);
			} break;
			case UpdateManager.UpdateStatus.INSTALLABLE: {
				checkUpdate.setText(getString(R.string.setting_check_installable));
				String version = updateManager.getUpdateResponse().version;
				checkUpdateVersion.setText("最新版本：v" + version);
				checkUpdateVersion.setTextColor(Utils.getThemeColor());
				checkUpdateProgress.setVisibility(View.GONE);
			} break;
		}
	}
}
