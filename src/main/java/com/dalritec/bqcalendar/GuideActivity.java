/*
 * Shows a fixed usage guide, then the installed app version read from the package manager; the
 * guide is an HTML string whose <br /> tags become line breaks.
 */
package com.dalritec.bqcalendar;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class GuideActivity extends RootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		actionBar.setBackButtonVisibility(true);
		
        TextView help = (TextView) findViewById(R.id.guide_help);
        help.setText(Html.fromHtml("左滑日历，快速查看行程计划<br /><br />点击主页标题，可快速跳转到今天<br /><br />可对日历项进行：<br />"
        	+ "\t\t1、点击 － 选中<br />"
        	+ "\t\t2、双击 － 进入详情<br />"
        	+ "\t\t3、长按 － 新建提醒/记事<br /><br />"
        	+ "长按提醒/记事列表项，可删除<br /><br />"
        	+ "个性化设置：<br />"
        	+ "\t\t1、日历样式<br />"
        	+ "\t\t2、农历/节日显示风格<br />"
        	+ "\t\t3、星期起始日<br />"
        	+ "\t\t4、主题颜色"));
        
        try {
			// Looks up this app's own package by name; if the lookup fails, the version text stays
			// as laid out and only the stack trace is printed.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			TextView version = (TextView) findViewById(R.id.guide_version);
			version.setText("版本 " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
