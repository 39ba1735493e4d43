/*
 * Wraps one request as a single-use AsyncTask and reports each stage of its lifecycle twice. One
 * report is a Message to the service's RequestHandler, which keeps the queue lists in step; the
 * other goes to the client's IBqRequestCallback. Subclasses do the work and set status and result,
 * which onPostExecute passes on. equals and hashCode, built on action, url and reserveUrl, let the
 * service's lists find, replace and remove equal tasks. copy makes a fresh instance whenever a
 * task must run again.
 */
package com.dalritec.bquick;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.Map;

/**
 * Base Quick ServiceTask
 */
abstract class BqServiceTask extends AsyncTask<String, Long, String> {

    // 任务标识
    protected String action;

    // 任务地址
    protected String url;

    // 任务备用地址
    protected String reserveUrl;

    // Basic Auth Name
    protected String basicAuthName = "";

    // Basic Auth Password
    protected String basicAuthPass = "";

    // 任务参数
    protected Map<String, String> params;

    // Service
    protected BqService service;

    // 任务回调
    protected IBqRequestCallback callback;

    // 任务状态
    protected int status;

    // 任务结果
    protected String result;

    // 消息处理
    protected Handler requestHandler;

    // 任务被抢占取消后是否自动重新加入任务队列，如文件下载等操作
    protected boolean autoRestart;

    public String getAction() {
        return action;
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    /**
     * An AsyncTask instance can execute only once, so requeueing needs a new object with the same
     * service, action, url, params, callback, handler and autoRestart. A null task, or one whose
     * class is not listed here, yields null.
     */
    public static BqServiceTask copy(BqServiceTask task) {
        if (task != null) {
            if (task instanceof BqGetServiceTask) {
                return new BqGetServiceTask(task.service,
                        task.action, task.url, task.params,
                        task.callback, task.requestHandler, task.autoRestart);
            } else if (task instanceof BqPostServiceTask) {
                return new BqPostServiceTask(task.service,
                        task.action, task.url, task.params,
                        task.callback, task.requestHandler, task.autoRestart);
            } else if (task instanceof BqDownloadServiceTask) {
                return new BqDownloadServiceTask(task.service,
                        task.action, task.url, task.params,
                        task.callback, task.requestHandler, task.autoRestart);
            } else if (task instanceof BqLoadImageServiceTask) {
                return new BqLoadImageServiceTask(task.service,
                        task.action, task.url, task.params,
                        task.callback, task.requestHandler, task.autoRestart);
            }
        }
        return null;
    }

    public void run() {
        // The shared thread pool lets tasks run in parallel instead of on AsyncTask's default
        // serial executor. The service's per-category limits cap how many run at once.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        // The message is sent before super.cancel(false). With false, a running doInBackground is
        // allowed to finish without interruption, and AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (requestHandler != null) {
            Message msg = requestHandler.obtainMessage(
                    BqServiceTaskStatus.RUN_STATUS_CANCEL_START, this);
            requestHandler.sendMessage(msg);
        }
        super.cancel(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (requestHandler != null) {
            // RequestHandler has no case for RUN_STATUS_START, so this message leaves the lists
            // unchanged.
            Message msg = requestHandler.obtainMessage(
                    BqServiceTaskStatus.RUN_STATUS_START, this);
            requestHandler.sendMessage(msg);
        }
        try {
            callback.onRequestStart(action);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (requestHandler != null) {
            Message msg = requestHandler.obtainMessage(
                    BqServiceTaskStatus.RUN_STATUS_CANCELED, this);
            requestHandler.sendMessage(msg);
        }
        try {
            callback.onRequestCanceled(action);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String backgroundResult) {
        super.onPostExecute(backgroundResult);
        if (requestHandler != null) {
            // For example, status RESULT_STATUS_NO_NETWORK (-3) sends
            // RUN_STATUS_NO_NETWORK_RESTART from a BqDownloadServiceTask and RUN_STATUS_NO_NETWORK
            // from any other task. Every other status sends RUN_STATUS_COMPLETED. The callback
            // below receives the status and result fields, not backgroundResult.
            Message msg = requestHandler.obtainMessage(
                    status == BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK ?
                            (this instanceof BqDownloadServiceTask ?
                                    BqServiceTaskStatus.RUN_STATUS_NO_NETWORK_RESTART :
                                    BqServiceTaskStatus.RUN_STATUS_NO_NETWORK) :
                            BqServiceTaskStatus.RUN_STATUS_COMPLETED, this);
            requestHandler.sendMessage(msg);
        }
        try {
            callback.onRequestCompleted(action, status, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        long progress = 0, total = 0;
        // Values are read as progress, then total; with fewer than two values, both stay 0. The
        // message carries them cast to int, while the callback gets the full long values.
        if (values.length >= 2) {
            progress = values[0]; total = values[1];
        }

        if (requestHandler != null) {
            Message msg = requestHandler.obtainMessage(
                    BqServiceTaskStatus.RUN_STATUS_PROGRESS_UPDATE,
                    (int) progress, (int) total, this);
            requestHandler.sendMessage(msg);
        }

        try {
            callback.onRequestProgressUpdate(action, progress, total);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof BqServiceTask) {
            BqServiceTask other = (BqServiceTask)o;
            // Equality ignores params, callback and class, so a GET task and a download task with
            // the same action and urls are equal.
            return other.action.equals(action) &&
                    other.url.equals(url) &&
                    other.reserveUrl.equals(reserveUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds 37 to each of the three hashes times 17, using the same fields as equals, so equal
        // tasks hash alike.
        int res = 37;
        res += action.hashCode() * 17;
        res += url.hashCode() * 17;
        res += reserveUrl.hashCode() * 17;
        return res;
    }
}
