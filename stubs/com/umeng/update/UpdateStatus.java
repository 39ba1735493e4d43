// Stand-in for the update SDK's status codes (replacement for the update server, see UmengUpdateAgent).
package com.umeng.update;

public final class UpdateStatus {
    // results of a check, passed to UmengUpdateListener
    public static final int Yes = 0;
    public static final int No = 1;
    public static final int NoneWifi = 2;
    public static final int Timeout = 3;

    // results of a download, passed to UmengDownloadListener.OnDownloadEnd
    public static final int DOWNLOAD_FAIL = 0;
    public static final int DOWNLOAD_SUCCESS = 1;

    private UpdateStatus() {}
}
