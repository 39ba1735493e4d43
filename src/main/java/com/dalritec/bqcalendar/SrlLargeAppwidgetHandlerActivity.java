/*
 * Handles a tap on the large card widget for one year and month. It opens
 * CustomCardHeadImageActivity with request code 9001 and waits for the result. It then checks
 * whether a head image is stored for that month. If there is one, the image is loaded through the
 * image cache, and onLoadImageCompleted saves it, refreshes the widget and finishes. Otherwise the
 * widget is refreshed and the activity finishes at once.
 */
package com.dalritec.bqcalendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalritec.bquick.BqImage;
import com.dalritec.bquick.BqImageCallback;
import com.dalritec.bqcalendar.utils.Utils;

public class SrlLargeAppwidgetHandlerActivity extends RootActivity
        implements BqImageCallback {
    private int year;
    private int month;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras use the keys "Year" and "Month", default to 0 when missing and are forwarded
        // under the same keys.
        year = intent.getIntExtra("Year", 0);
        month = intent.getIntExtra("Month", 0);
        intent = new Intent(this, CustomCardHeadImageActivity.class);
        intent.putExtra("Year", year);
        intent.putExtra("Month", month);
        startActivityForResult(intent, 9001);

        // This runs right after the picker is launched, not after it returns.
        SrlApplication.prepareCardHead(year, month, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; whatever the picker returned, the image stored for this year
        // and month decides the path taken.
        if (requestCode == 9001) {
            String img = Utils.getCardHeadImage(year, month);
            if (!TextUtils.isEmpty(img)) {
                // 读取图片、更新卡片
                progressDialog = ProgressDialog.show(SrlLargeAppwidgetHandlerActivity.this, "", "", true);
                // The load is asynchronous. The progress dialog stays up until
                // onLoadImageCompleted dismisses it.
                SrlApplication.getMe().getImageCacheManager().getImage(img, this);
            } else {
                SrlApplication.refreshCardWidget(year, month);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onUpdateDownloadProgress(BqImage imageLoader, float progress) {
    }

    @Override
    public void onLoadImageCompleted(BqImage imageLoader) {
        Bitmap bitmap = imageLoader.getImage().get();
        SrlApplication.saveCardHead(year, month, bitmap);
        SrlApplication.refreshCardWidget(year, month);
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
        finish();
    }
}
