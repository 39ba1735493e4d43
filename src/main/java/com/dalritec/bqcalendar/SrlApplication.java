/*
 * Application class that registers the WeChat helper and starts lunar file generation when the
 * process starts. It also holds static helpers that store a month's card head image and push an
 * update to the mini widget; these take their context from getMe() instead of a parameter.
 */
package com.dalritec.bqcalendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.wxapi.WeChatHelper;
import com.dalritec.bquick.BqApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SrlApplication extends BqApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        WeChatHelper weChatHelper = WeChatHelper.getInstance(this);
        weChatHelper.registerApp();
        // 生成农历文件, once per process in the background
        MonthDataHelper.makeLunarFiles();
    }

    /**
     * The file keeping the month's card head (a PNG under files/cardhead), its folder made;
     * clear drops the head kept before.
     */
    public static File prepareCardHead(int year, int month, boolean clear) {
        File dir = new File(getMe().getFilesDir(), "cardhead");
        // The mkdirs result is not checked and an existing folder is fine; the file is named
        // year_month.png, so each year and month pair has exactly one file.
        dir.mkdirs();
        File file = new File(dir, year + "_" + month + ".png");
        if (clear) {
            file.delete();
        }
        return file;
    }

    // 保存卡片头图, a null bitmap leaves none
    public static void saveCardHead(int year, int month, Bitmap bitmap) {
        // Passing clear drops the previous head before writing, so if the stream cannot be opened
        // the month ends up with no head at all.
        File file = prepareCardHead(year, month, true);
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // out stays null when the FileOutputStream constructor throws, so close is
                // skipped; otherwise the stream is closed even after a failed compress.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 刷新桌面小部件
    public static void refreshCardWidget(int year, int month) {
        Context context = getMe();
        // The explicit component sends the update only to the mini widget receiver, carrying every
        // one of its placed widget ids, with Year and Month added as extras.
        ComponentName provider = new ComponentName(context, SrlMiniAppwidgetReceiver.class);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(provider));
        intent.putExtra("Year", year);
        intent.putExtra("Month", month);
        context.sendBroadcast(intent);
    }
}
