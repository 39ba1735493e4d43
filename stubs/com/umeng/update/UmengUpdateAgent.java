// Stand-in / replacement for the Umeng update SDK and its update server.
// update() asks the URL in the manifest's meta-data UMENG_UPDATE_URL (with the app's package and
// version code as query parameters) for update JSON (see UpdateResponse); startDownload fetches the
// file it names to downloadedFile(); startInstall opens the package installer on that file.
// Network work runs on a background thread; listeners hear each step on the main looper.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
    /** Manifest meta-data naming the URL that answers update checks. */
    public static final String META_UPDATE_URL = "UMENG_UPDATE_URL";
    private static final String TAG = "UmengUpdateAgent";
    private static final int TIMEOUT = 10000;

    private static boolean updateOnlyWifi = true;
    private static UmengUpdateListener updateListener;
    private static UmengDownloadListener downloadListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    /** This stand-in has no dialog of its own: results always go to the listeners only. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    /** Checks for an update; a missing or unreachable server ends the check with no update. */
    public static void update(Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (updateOnlyWifi && !isWifi(context)) {
            postUpdateReturned(handler, UpdateStatus.NoneWifi, null);
            return;
        }
        final String checkUrl = checkUrl(context);
        if (checkUrl == null) {
            Log.w(TAG, "no " + META_UPDATE_URL + " meta-data, no update");
            postUpdateReturned(handler, UpdateStatus.No, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateResponse response = null;
                int status;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    HttpURLConnection conn = open(checkUrl);
                    try {
                        copy(conn.getInputStream(), body, -1, null);
                    } finally {
                        conn.disconnect();
                    }
                    response = new UpdateResponse(new JSONObject(body.toString("UTF-8")));
                    if (response.path != null) {
                        response.path = new URL(new URL(checkUrl), response.path).toString();
                    }
                    status = response.hasUpdate ? UpdateStatus.Yes : UpdateStatus.No;
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "update check failed: " + e);
                    response = null;
                    status = UpdateStatus.Timeout;
                }
                postUpdateReturned(handler, status, response);
            }
        }).start();
    }

    /** Where the update's file is (or will be) saved; null when the response has no update. */
    public static File downloadedFile(Context context, UpdateResponse response) {
        if (!response.hasUpdate) return null;
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(new File(dir, "update"), context.getPackageName() + "_" + response.version + ".apk");
    }

    /** Downloads the response's file to downloadedFile(); a partial file never takes that name. */
    public static void startDownload(Context context, UpdateResponse response) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final File file = downloadedFile(context, response);
        final String url = response.path;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) downloadListener.OnDownloadStart();
            }
        });
        // The download runs on a plain thread and reports only to downloadListener, with no
        // notification, unlike the Umeng update SDK, which downloads in its own service and shows
        // progress in the notification bar.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = open(url);
                    try {
                        OutputStream out = new FileOutputStream(tmp);
                        try {
                            copy(conn.getInputStream(), out, conn.getContentLength(), handler);
                        } finally {
                            out.close();
                        }
                    } finally {
                        conn.disconnect();
                    }
                    ok = tmp.renameTo(file);
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + e);
                }
                if (!ok) tmp.delete();
                final int result = ok ? UpdateStatus.DOWNLOAD_SUCCESS : UpdateStatus.DOWNLOAD_FAIL;
                final String path = ok ? file.getPath() : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadListener != null) downloadListener.OnDownloadEnd(result, path);
                    }
                });
            }
        }).start();
    }

    /** Opens the package installer on the downloaded file. */
    public static void startInstall(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void postUpdateReturned(Handler handler, final int status, final UpdateResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null) updateListener.onUpdateReturned(status, response);
            }
        });
    }

    private static String checkUrl(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = ai.metaData == null ? null : ai.metaData.getString(META_UPDATE_URL);
            if (url == null) return null;
            int versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            return Uri.parse(url).buildUpon()
                    .appendQueryParameter("package", context.getPackageName())
                    .appendQueryParameter("version_code", String.valueOf(versionCode))
                    .build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return conn;
    }

    /** Copies in to out; with a handler and a known total, posts each new percent to the download listener. */
    private static void copy(InputStream in, OutputStream out, long total, Handler handler) throws IOException {
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (handler != null && total > 0) {
                    final int progress = (int) (done * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadListener != null) downloadListener.OnDownloadUpdate(progress);
                            }
                        });
                    }
                }
            }
        } finally {
            in.close();
        }
    }
}
