package com.dalritec.bqcalendar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalritec.bqcalendar.utils.Utils;
import com.dalritec.bquick.BqApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks the card head image of a month (extras "Year", "Month") with the system's image picker.
 * The picked image is copied into the image cache under its key (the image's uri) and the key is
 * kept for the month; the answer is then RESULT_OK. A cancelled pick keeps nothing.
 */
public class CustomCardHeadImageActivity extends RootActivity {
    private int year;
    private int month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        year = getIntent().getIntExtra("Year", 0);
        month = getIntent().getIntExtra("Month", 0);
        // 选择图片
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String img = uri.toString();
            // The image cache finds the file by the name it gives the key
            BqApplication app = SrlApplication.getMe();
            File file = new File(app.getImageCachePath(), app.getImageCacheManager().getNameWithUrl(img));
            if (copy(uri, file)) {
                Utils.setCardHeadImage(year, month, img);
                setResult(RESULT_OK);
            }
        }
        finish();
    }

    private boolean copy(Uri uri, File file) {
        boolean res = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!res) {
            file.delete();
        }
        return res;
    }
}
