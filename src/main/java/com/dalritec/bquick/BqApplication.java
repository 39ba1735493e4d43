/*
 * Process-wide base application that reads its settings from the manifest's meta-data, prepares
 * cache directories, tracks the active network type and fronts a bound background service that
 * handles requests and image-download options. Each service call goes through checkBindBqService,
 * which starts the service, binds it on first use and runs the call once the binder arrives, or at
 * once if already bound. onCreate must run first: it sets the static instance, loads the config
 * before the steps that depend on it, and registers the connectivity receiver. onTerminate undoes
 * the binding and the registration.
 */
package com.dalritec.bquick;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalritec.bquick.util.Utils;

import java.io.File;
import java.util.Map;

public abstract class BqApplication extends Application {
    /**
     * Set in onCreate; null until the application has been created.
     */
    private static BqApplication me;

    public static BqApplication getMe() {
        return me;
    }

    private ServiceConnection bqServiceConnection;
    private IBqService bqService;
    private BqImageCacheManager imageCacheManager;
    private NetworkStatusReceiver networkStatusReceiver;

    private String bqServiceAction = "";
    /**
     * -1 means no active network; otherwise it holds a ConnectivityManager network type.
     */
    private int currentNetworkStatus = -1;
    private String imageCachePath = "";
    private String databaseCachePath = "";
    private String bqRemindReceiverAction = "";

    public void startRequest(
            final String action,
            final int method,
            final String url,
            final Map<String, String> params,
            final IBqRequestCallback callback,
            final boolean autoRestart) {
        // Invalid input is reported to the callback at once with RESULT_STATUS_PARAMS_INVALID,
        // without starting or binding the service.
        if (Utils.isEmpty(action) || Utils.isEmpty(url)) {
            try {
                if (callback != null) {
                    callback.onRequestCompleted(action, BqServiceTaskStatus.RESULT_STATUS_PARAMS_INVALID, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // The request is sent inside this runnable, which may run only after the bind
            // completes, later than this method returns.
            checkBindBqService(new Runnable() {
                @Override
                public void run() {
                    try {
                        bqService.startRequest(
                                action,
                                method,
                                url,
                                params,
                                callback,
                                autoRestart);
                    } catch (RemoteException e) {
                        // A failed remote call is reported to the callback as
                        // RESULT_STATUS_EXCEPTION, so the caller still gets a completion.
                        e.printStackTrace();
                        try {
                            if (callback != null) callback.onRequestCompleted(action, BqServiceTaskStatus.RESULT_STATUS_EXCEPTION, null);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void cancelRequest(final String action) {
        if (!Utils.isEmpty(action)) {
            checkBindBqService(new Runnable() {
                @Override
                public void run() {
                    try {
                        bqService.cancelRequest(action);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public boolean isRunningRequest(String action) {
        boolean isRunning = false;
        // Does not bind; until the service is connected this answers false.
        if (!Utils.isEmpty(action) && bqService != null) {
            try {
                isRunning = bqService.isRunning(action);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isRunning;
    }

    public void onlyWifiDownloadImage(final boolean onlyWifi) {
        checkBindBqService(new Runnable() {
            @Override
            public void run() {
                try {
                    bqService.onlyWifiDownloadImage(onlyWifi);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnlyDownloadReserveImage(final boolean onlyReserveImage) {
        checkBindBqService(new Runnable() {
            @Override
            public void run() {
                try {
                    bqService.onlyDownloadReserveImage(onlyReserveImage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkBindBqService(final Runnable bindCallback) {
        // With no configured service action nothing happens and the runnable never runs, so a
        // request made then never reaches the service and gets no callback.
        if (!Utils.isEmpty(bqServiceAction)) {
            // The service is started explicitly on every call, in addition to being bound, with
            // the intent limited to this package.
            startService(new Intent(bqServiceAction).setPackage(getPackageName()));
            if (bqService == null) {
                bqServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The pending call runs only here, after the binder has been converted to
                        // the interface.
                        bqService = IBqService.Stub.asInterface(service);
                        if (bindCallback != null) {
                            bindCallback.run();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Cleared so that the next call binds again.
                        bqService = null;
                    }
                };
                bindService(new Intent(bqServiceAction).setPackage(getPackageName()), bqServiceConnection, Context.BIND_AUTO_CREATE);
            } else if (bindCallback != null) {
                bindCallback.run();
            }
        }
    }

    public int getCurrentNetworkStatus() {
        return currentNetworkStatus;
    }

    private void updateCurrentNetworkStatus() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conMan.getActiveNetworkInfo();
        // No active network yields -1 and sends nothing; any active network sends HasActiveNetwork
        // on every update, even when the type has not changed.
        if (network == null) {
            currentNetworkStatus = -1;
        } else {
            currentNetworkStatus = network.getType();
            sendBroadcast(new Intent("HasActiveNetwork"));
        }
    }

    public String getImageCachePath() {
        return imageCachePath;
    }

    public BqImageCacheManager getImageCacheManager() {
        return imageCacheManager;
    }

    public String getDatabaseCachePath() {
        return databaseCachePath;
    }

    public String getRemindReceiverAction() {
        return bqRemindReceiverAction;
    }

    public void initConfigFromAndroidManifest() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    // Bundle.getString returns null for an absent key, so a missing entry replaces
                    // its empty default with null.
                    bqServiceAction = ai.metaData.getString("BQ_SERVICE_ACTION");
                    imageCachePath = ai.metaData.getString("BQ_IMAGE_CACHE_PATH");
                    databaseCachePath = ai.metaData.getString("BQ_DATABASE_CACHE_PATH");
                    bqRemindReceiverAction = ai.metaData.getString("BQ_REMIND_RECEIVER_ACTION");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkImageCachePathExists() {
        if (Utils.isEmpty(imageCachePath)) {
            // The image and database caches default to the same directory under external storage.
            imageCachePath = Environment.getExternalStorageDirectory().getPath() +
                    "/bquick/cache";
        }
        File path = new File(imageCachePath);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    public void checkDatabaseCachePathExists() {
        if (Utils.isEmpty(databaseCachePath)) {
            databaseCachePath = Environment.getExternalStorageDirectory().getPath() +
                    "/bquick/cache";
        }
        File path = new File(databaseCachePath);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters after this point: the manifest config supplies the paths that the
        // existence checks fill in, the image cache manager takes the checked image path, and the
        // network type is read once before the receiver is registered, so getCurrentNetworkStatus
        // is valid before the first broadcast.
        me = this;

        // 从 AndroidManifest.xml 读取配置
        initConfigFromAndroidManifest();
        // 检查图片缓存路径是否存在
        checkImageCachePathExists();
        // 检查数据库缓存路径是否存在
        checkDatabaseCachePathExists();

        // 更新当前网络类型
        updateCurrentNetworkStatus();
        // 注册网络连接/断开状态获取
        networkStatusReceiver = new NetworkStatusReceiver();
        IntentFilter networkFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStatusReceiver, networkFilter);

        // 初始化图片缓存管理器
        imageCacheManager = new BqImageCacheManager(this, getImageCachePath());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (bqServiceConnection != null) {
            unbindService(bqServiceConnection);
        }
        if (networkStatusReceiver != null) {
            unregisterReceiver(networkStatusReceiver);
        }
    }

    /**
     * Reads the active network again on every connectivity broadcast rather than using the
     * intent's extras.
     */
    private class NetworkStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentNetworkStatus();
        }
    }
}
