/*
 * Wraps the Umeng update agent in one shared instance that keeps an int status and relays the
 * agent's callbacks to registered listeners. Callers drive the cycle with checkUpdate,
 * downloadUpdate and installUpdate, and each acts only when status holds the state it expects, so
 * a call made out of order does nothing. The agent answers through onUpdateReturned,
 * OnDownloadStart and OnDownloadEnd. These move status on and notify each listener in registration
 * order. updateResponse and downloadFile carry the check result and the file between these steps.
 */
package com.dalritec.bqcalendar;

import android.content.Context;

import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Single shared wrapper around UmengUpdateAgent. It tracks one update cycle as a status: IDLE to
 * CHECKING, then UPDATABLE or IDLE, then DOWNLOADING, then INSTALLABLE (UPDATABLE again if the
 * download fails), then back to IDLE.
 * Registered listeners hear each step.
 */
public class UpdateManager
        implements UmengUpdateListener, UmengDownloadListener {
    /**
     * Created on the first getInstance call, it keeps the Context from that first call; contexts
     * passed later are ignored.
     */
    private static UpdateManager me;

    /**
     * Shares its simple name with com.umeng.update.UpdateStatus, so the download-result constant
     * in OnDownloadEnd has to be written fully qualified.
     */
    public interface UpdateStatus {
        int IDLE = 0;
        int CHECKING = 1;
        int UPDATABLE = 2;
        int DOWNLOADING = 3;
        int INSTALLABLE = 4;
    }

    public interface OnUpdateStatusListener {
        void onStartCheck();
        void onCheckCompleted();
        void onStartDownload(File file);
        void onDownloadCompleted(File file);
    }

    private int status = UpdateStatus.IDLE;
    private Context context;
    private List<OnUpdateStatusListener> updateStatusListeners = new ArrayList<>();
    /**
     * Starts as a response built from an empty JSON object, and onUpdateReturned keeps it
     * non-null, so getUpdateResponse never returns null.
     */
    private UpdateResponse updateResponse = new UpdateResponse(new JSONObject());
    private File downloadFile;
    private UpdateManager(Context context) {
        this.context = context;
        // Lets checks and downloads run on any network and turns off the agent's own popup. Both
        // the check and the download callbacks are routed to this instance.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(this);
        UmengUpdateAgent.setDownloadListener(this);
        UmengUpdateAgent.setUpdateAutoPopup(false);
    }

    public static UpdateManager getInstance(Context context) {
        if (me == null) {
            synchronized (UpdateManager.class) {
                if (me == null) {
                    me = new UpdateManager(context);
                }
            }
        }
        return me;
    }

    // implement UmengUpdateListener
    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        // A null result is replaced by an empty response to keep updateResponse non-null; status
        // then follows its hasUpdate flag.
        updateResponse = updateInfo == null ? new UpdateResponse(new JSONObject()) : updateInfo;
        status = updateResponse.hasUpdate ? UpdateStatus.UPDATABLE : UpdateStatus.IDLE;
        for (OnUpdateStatusListener updateStatusListener : updateStatusListeners) {
            if (updateStatusListener != null) updateStatusListener.onCheckCompleted();
        }
        // check downloaded file
        File downloaded = UmengUpdateAgent.downloadedFile(context, updateResponse);
        if (downloaded != null && downloaded.exists()) {
            downloadFile = downloaded;
            status = UpdateStatus.INSTALLABLE;
            for (OnUpdateStatusListener updateStatusListener : updateStatusListeners) {
                if (updateStatusListener != null) updateStatusListener.onDownloadCompleted(downloadFile);
            }
        }
    }

    // implement UmengDownloadListener
    @Override
    public void OnDownloadStart() {
        status = UpdateStatus.DOWNLOADING;
        for (OnUpdateStatusListener updateStatusListener : updateStatusListeners) {
            // Listeners get the file that downloadUpdate looked up beforehand, which can be null
            // when nothing was downloaded yet.
            if (updateStatusListener != null) updateStatusListener.onStartDownload(downloadFile);
        }
    }
    @Override
    public void OnDownloadUpdate(int progress) {}
    @Override
    public void OnDownloadEnd(int result, String file) {
        // A failed download goes back to UPDATABLE, so it can be tried again; listeners then get
        // no file.
        boolean ok = result == com.umeng.update.UpdateStatus.DOWNLOAD_SUCCESS;
        downloadFile = ok ? new File(file) : null;
        status = ok ? UpdateStatus.INSTALLABLE : UpdateStatus.UPDATABLE;
        for (OnUpdateStatusListener updateStatusListener : updateStatusListeners) {
            if (updateStatusListener != null) updateStatusListener.onDownloadCompleted(downloadFile);
        }
    }

    public int getStatus() {
        return status;
    }

    public UpdateResponse getUpdateResponse() {
        return updateResponse;
    }

    /**
     * Null is ignored, but duplicates are not checked: a listener added twice is notified twice
     * and needs two unregister calls, since List.remove drops only the first match.
     */
    public void registerUpdateStatusListener(OnUpdateStatusListener updateStatusListener) {
        if (updateStatusListener != null) {
            updateStatusListeners.add(updateStatusListener);
        }
    }

    public void unregisterUpdateStatusListener(OnUpdateStatusListener updateStatusListener) {
        if (updateStatusListener != null) {
            updateStatusListeners.remove(updateStatusListener);
        }
    }

    public void checkUpdate() {
        // Only an IDLE manager starts a check; status becomes CHECKING before the agent call, so a
        // second checkUpdate during the check is ignored.
        if (status == UpdateStatus.IDLE) {
            status = UpdateStatus.CHECKING;
            UmengUpdateAgent.update(context);
            for (OnUpdateStatusListener updateStatusListener : updateStatusListeners) {
                if (updateStatusListener != null) updateStatusListener.onStartCheck();
            }
        }
    }

    public void downloadUpdate() {
        if (status == UpdateStatus.UPDATABLE) {
            // downloadFile is set before the download starts, so the start callback can hand it to
            // listeners; the end callback sets the file the download saved.
            downloadFile = UmengUpdateAgent.downloadedFile(context, updateResponse);
            UmengUpdateAgent.startDownload(context, updateResponse);
        }
    }

    public void installUpdate() {
        if (status == UpdateStatus.INSTALLABLE) {
            if (downloadFile != null && downloadFile.exists()) UmengUpdateAgent.startInstall(context, downloadFile);
            // Status returns to IDLE even when the file is missing, so the next checkUpdate can
            // start a fresh cycle.
            status = UpdateStatus.IDLE;
        }
    }
}
