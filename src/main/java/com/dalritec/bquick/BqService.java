/*
 * Runs an Android bound service that queues network requests from bound clients and runs them as
 * asynchronous tasks, with a separate concurrency cap for each category. A client calls the binder
 * stub, which turns each request into a task object and puts it at the head of taskQueue.
 * checkTaskQueue then moves tasks from taskQueue into runningTasks and starts them. Tasks report
 * each stage of their lifecycle back as RequestHandler messages, which take them out of
 * runningTasks or canceledTasks and run scheduling again. Together the three lists track a task
 * from queueing through cancellation or completion, and a network broadcast receiver also triggers
 * scheduling.
 */
package com.dalritec.bquick;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base Quick Service。
 * 后台数据请求，文件下载，图片加载等服务。
 */
public abstract class BqService extends Service {
    // 默认同时执行的最多服务线程数
    private final static int DefaultRunningTaskCount = 1;

    // 任务队列，等待执行的服务线程
    private LinkedList<BqServiceTask> taskQueue;

    // 正在运行的服务线程列表
    private LinkedList<BqServiceTask> runningTasks;

    // 已经被取消的服务线程列表
    private LinkedList<BqServiceTask> canceledTasks;

    // Handler
    private RequestHandler requestHandler;

    // 网络改变接收器
    private ActiveNetworkReceiver activeNetworkReceiver;

    // AIDL Service
    private ServiceImpl serviceImpl;

    // 只有Wifi下才能下载图片
    private boolean onlyWifiDownloadImage;

    // 只下载备用地址的图片
    private boolean onlyDownloadReserveImage;

    // 网络改变接收器
    private class ActiveNetworkReceiver extends BroadcastReceiver {
        /**
         * Each broadcast matching the filter registered in onCreate runs scheduling again, so
         * query and download tasks that were held back while the network status was -1 can start
         * once it changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTaskQueue();
        }
    }

    /**
     * A single ServiceImpl is created on the first bind, and the same binder is returned to every
     * later bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (serviceImpl == null) {
            serviceImpl = new ServiceImpl();
        }
        return serviceImpl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver registered here is unregistered in onDestroy. The lists and handler created
        // below are used by every binder call and by every message a task sends back.
        activeNetworkReceiver = new ActiveNetworkReceiver();
        this.registerReceiver(activeNetworkReceiver, new IntentFilter("HasActiveNetwork"));
        taskQueue = new LinkedList<BqServiceTask>();
        runningTasks = new LinkedList<BqServiceTask>();
        canceledTasks = new LinkedList<BqServiceTask>();
        // The no-argument Handler constructor binds to the looper of the thread running onCreate,
        // so task messages are handled there one at a time, in the order they were sent.
        requestHandler = new RequestHandler();
        onlyWifiDownloadImage = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(activeNetworkReceiver);
    }

    private class RequestHandler extends Handler {
        public RequestHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages come from BqServiceTask. RUN_STATUS_START and RUN_STATUS_PROGRESS_UPDATE
            // have no case here, so they change no list.
            switch (msg.what) {
                case BqServiceTaskStatus.RUN_STATUS_COMPLETED: {
                    Object obj = msg.obj;
                    if (obj instanceof BqServiceTask) {
                        BqServiceTask task = (BqServiceTask) obj;
                        // Completion frees a running slot, so scheduling runs again to start the
                        // next waiting task of any category.
                        runningTasks.remove(task);
                    }
                    checkTaskQueue();
                } break;
                case BqServiceTaskStatus.RUN_STATUS_CANCEL_START: {
                    Object obj = msg.obj;
                    if (obj instanceof BqServiceTask) {
                        BqServiceTask task = (BqServiceTask) obj;
                        // Moving the task to canceledTasks keeps isRunning true for its action
                        // until onCancelled reports RUN_STATUS_CANCELED. When checkTaskQueue
                        // preempted the task, it has already left runningTasks, so the removal
                        // here changes nothing.
                        runningTasks.remove(task);
                        canceledTasks.add(task);
                    }
                } break;
                case BqServiceTaskStatus.RUN_STATUS_CANCELED: {
                    Object obj = msg.obj;
                    if (obj instanceof BqServiceTask) {
                        BqServiceTask task = (BqServiceTask) obj;
                        canceledTasks.remove(task);
                    }
                    // Scheduling runs again only once the cancellation has actually finished, not
                    // when it was requested.
                    checkTaskQueue();
                } break;
                case BqServiceTaskStatus.RUN_STATUS_NO_NETWORK: {
                    Object obj = msg.obj;
                    if (obj instanceof BqServiceTask) {
                        BqServiceTask task = (BqServiceTask) obj;
                        // A non-download task that ended without a network is dropped rather than
                        // requeued, and scheduling is not run again here.
                        runningTasks.remove(task);
                    }
                } break;
                case BqServiceTaskStatus.RUN_STATUS_NO_NETWORK_RESTART: {
                    Object obj = msg.obj;
                    if (obj instanceof BqServiceTask) {
                        BqServiceTask task = (BqServiceTask) obj;
                        runningTasks.remove(task);
                        // The download is requeued at the head as a fresh copy, because a finished
                        // AsyncTask cannot execute again. The copy waits for the next
                        // checkTaskQueue call, such as one from the network receiver.
                        taskQueue.add(0, BqServiceTask.copy(task));
                    }
                } break;
            }
        }
    }

    private class ServiceImpl extends IBqService.Stub {
        @Override
        public void startRequest(String action, int method, String url,
                                 java.util.Map params, IBqRequestCallback callback,
                                 boolean autoRestart) throws RemoteException {
            // The AIDL map arrives untyped, so only entries whose key and value are both strings
            // are kept. For example, {"name":"a.jpg","size":5} becomes {"name":"a.jpg"}, and a
            // null or empty map gives an empty one.
            Map<String, String> stringParams = new HashMap<String, String>();
            if (params != null && params.size() > 0) {
                for (Object key : params.keySet()) {
                    Object val = params.get(key);
                    if (key instanceof String && val instanceof String) {
                        stringParams.put((String)key, (String)val);
                    }
                }
            }
            // A method code that matches no case creates no task and returns without any error or
            // callback.
            switch (method) {
                case BqRequestMethod.Method_Get: {
                    BqService.this.startGetRequest(action, url, stringParams, callback, autoRestart);
                } break;
                case BqRequestMethod.Method_Post: {
                    BqService.this.startPostRequest(action, url, stringParams, callback, autoRestart);
                } break;
                case BqRequestMethod.Method_Download: {
                    BqService.this.startDownloadRequest(action, url, stringParams, callback, autoRestart);
                } break;
                case BqRequestMethod.Method_LoadImage: {
                    BqService.this.startLoadImageRequest(action, url, stringParams, callback, autoRestart);
                } break;
                case BqRequestMethod.Method_Loopj_Download: {
                    BqService.this.startLoopjDownloadRequest(action, url, stringParams, callback, autoRestart);
                } break;
            }
        }

        @Override
        public void cancelRequest(String action) throws RemoteException {
            // 从队列中直接取消掉的任务
            List<BqServiceTask> removes = new ArrayList<BqServiceTask>();
            // Matches are collected from a snapshot and removed afterwards, so taskQueue is not
            // changed while it is being iterated. Waiting tasks are dropped without any callback,
            // while running tasks go through cancel(), which reports back through RequestHandler.
            List<BqServiceTask> queueSnapshot = new ArrayList<BqServiceTask>();
            queueSnapshot.addAll(taskQueue);
            for (BqServiceTask task : queueSnapshot) {
                if (task.getAction().equals(action)) {
                    removes.add(task);
                }
            }
            for (BqServiceTask task : removes) {
                taskQueue.remove(task);
            }

            // cancel正在运行的任务
            List<BqServiceTask> runningSnapshot = new ArrayList<BqServiceTask>();
            runningSnapshot.addAll(runningTasks);
            for (BqServiceTask task : runningSnapshot) {
                if (task.getAction().equals(action)) {
                    task.cancel();
                }
            }
        }

        @Override
        public boolean isRunning(String action) throws RemoteException {
            // A task that is only waiting in taskQueue counts as not running. A task whose cancel
            // was requested still counts until RUN_STATUS_CANCELED removes it from canceledTasks.
            for (BqServiceTask task : runningTasks) {
                if (task.getAction().equals(action)) {
                    return true;
                }
            }
            for (BqServiceTask task : canceledTasks) {
                if (task.getAction().equals(action)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onlyWifiDownloadImage(boolean onlyWifi) throws RemoteException {
            // The value is only stored here; tasks read it through isOnlyWifiDownloadImage.
            onlyWifiDownloadImage = onlyWifi;
        }

        @Override
        public void onlyDownloadReserveImage(boolean onlyReserve) {
            onlyDownloadReserveImage = onlyReserve;
        }
    }

    /**
     * 当网络变化，启动，停止任务时，检测任务队列，
     * 统计当前正在运行的查询、下载及图片加载任务数量。
     * 如果小于同时运行最大任务数，则从队列中取出对应的任务执行。
     */
    public void checkTaskQueue() {
        // Query, download and image tasks each get their own limit of max running tasks. A value
        // of zero or less from the subclass falls back to one.
        int max = getRunningTaskMaxCount();
        if (max <= 0) max = DefaultRunningTaskCount;
        int runningQuerySize = 0;
        int runningDownloadSize = 0;
        int runningLoadImageSize = 0;
        BqServiceTask firstNeedRunQueryTask = null;
        BqServiceTask firstNeedRunDownloadTask = null;
        BqServiceTask firstNeedRunLoadImageTask = null;
        BqServiceTask firstRunningDownloadTask = null;
        BqServiceTask firstRunningLoadImageTask = null;
        // Tasks are counted by class. A task matching none of the three categories is neither
        // counted nor picked from the queue below.
        for (BqServiceTask task : runningTasks) {
            if (task instanceof BqGetServiceTask ||
                    task instanceof BqPostServiceTask) {
                runningQuerySize++;
            } else if (task instanceof BqDownloadServiceTask) {
                runningDownloadSize++;
            } else if (task instanceof BqLoadImageServiceTask) {
                runningLoadImageSize++;
            }
        }
        // addServiceTask inserts at index 0, so the first match in each category is the most
        // recently added waiting task. The scan stops as soon as all three categories have a
        // candidate.
        for (BqServiceTask task : taskQueue) {
            if (task instanceof BqGetServiceTask ||
                    task instanceof BqPostServiceTask) {
                if (firstNeedRunQueryTask == null) {
                    firstNeedRunQueryTask = task;
                    if (firstNeedRunDownloadTask != null && firstNeedRunLoadImageTask != null) break;
                }
            } else if (task instanceof BqDownloadServiceTask) {
                if (firstNeedRunDownloadTask == null) {
                    firstNeedRunDownloadTask = task;
                    if (firstNeedRunQueryTask != null && firstNeedRunLoadImageTask != null) break;
                }
            } else if (task instanceof BqLoadImageServiceTask) {
                if (firstNeedRunLoadImageTask == null) {
                    firstNeedRunLoadImageTask = task;
                    if (firstNeedRunQueryTask != null && firstNeedRunDownloadTask != null) break;
                }
            }
        }
        // runningTasks appends at the tail, so the first running download and the first running
        // image task are the ones started earliest. These are the ones preempted below.
        for (BqServiceTask task : runningTasks) {
            if (task instanceof BqDownloadServiceTask) {
                if (firstRunningDownloadTask == null) {
                    firstRunningDownloadTask = task;
                    if (firstRunningLoadImageTask != null) break;
                }
            } else if (task instanceof BqLoadImageServiceTask) {
                if (firstRunningLoadImageTask == null) {
                    firstRunningLoadImageTask = task;
                    if (firstRunningDownloadTask != null) break;
                }
            }
        }

        // 处理查询及下载队列 //

        // 有网络时才启动查询及下载任务
        if (BqApplication.getMe().getCurrentNetworkStatus() != -1) {
            // At most one query task starts per call, and a query task never preempts a running
            // one.
            if (runningQuerySize < max && firstNeedRunQueryTask != null) {
                taskQueue.remove(firstNeedRunQueryTask);
                runningTasks.add(firstNeedRunQueryTask);
                firstNeedRunQueryTask.run();
            }
            // 下载等待的任务总是被优先执行，如果超过下载最大线程数，
            // 则cancel掉最先运行的一个文件下载任务，如果该任务设置了
            // 自动重启，则复制一份加入到等待队列的队尾，等待下一次执行
            if (runningDownloadSize >= max && firstRunningDownloadTask != null &&
                    firstNeedRunDownloadTask != null) {
                // For example, with max 1, one download running and one waiting: the running task
                // is removed and, if it auto-restarts, a copy goes to the queue tail. It is then
                // cancelled and the count drops from 1 to 0, so the waiting download starts below.
                // The contains check stops an equal waiting task from being queued twice.
                int index = runningTasks.indexOf(firstRunningDownloadTask);
                if (index != -1) {
                    runningTasks.remove(index);
                    if (firstRunningDownloadTask.isAutoRestart()) {
                        BqServiceTask serviceTask = BqServiceTask.copy(firstRunningDownloadTask);
                        if (!taskQueue.contains(serviceTask)) {
                            taskQueue.add(serviceTask);
                        }
                    }
                    // cancel() only posts RUN_STATUS_CANCEL_START, so the handler moves this task
                    // into canceledTasks later. Removing it from runningTasks first, and
                    // decrementing the count, keeps this call's numbers correct.
                    firstRunningDownloadTask.cancel();
                    runningDownloadSize--;
                }
            }
            if (runningDownloadSize < max && firstNeedRunDownloadTask != null) {
                taskQueue.remove(firstNeedRunDownloadTask);
                runningTasks.add(firstNeedRunDownloadTask);
                firstNeedRunDownloadTask.run();
            }
        }

        // 处理加载图片队列 //

        // 图片加载等待的任务总是被优先执行，如果超过加载图片最大线
        // 程数，则cancel掉最先运行的一个图片加载任务
        if (runningLoadImageSize >= max && firstRunningLoadImageTask != null &&
                firstNeedRunLoadImageTask != null) {
            // Image tasks are scheduled even while the network status is -1. A preempted image
            // task is only cancelled, never requeued, whatever its autoRestart setting.
            int index = runningTasks.indexOf(firstRunningLoadImageTask);
            if (index != -1) {
                runningTasks.remove(index);
                firstRunningLoadImageTask.cancel();
                runningLoadImageSize--;
            }
        }
        if (runningLoadImageSize < max && firstNeedRunLoadImageTask != null) {
            taskQueue.remove(firstNeedRunLoadImageTask);
            runningTasks.add(firstNeedRunLoadImageTask);
            // As with the other categories, at most one image task starts per call.
            firstNeedRunLoadImageTask.run();
        }
    }

    /**
     * 获得当前运行最大任务数量，由具体的应用服务自行定制
     */
    protected abstract int getRunningTaskMaxCount();

    /**
     * 启动新的GET请求到队列
     */
    private void startGetRequest(String action, String url,
                                 Map<String, String> params,
                                 IBqRequestCallback callback,
                                 boolean autoRestart) {
        // The task gets this service and requestHandler, so its lifecycle messages reach
        // RequestHandler and it can read the image flags.
        BqServiceTask serviceTask = new BqGetServiceTask(
                BqService.this, action, url, params, callback, requestHandler, autoRestart);
        addServiceTask(serviceTask);
    }

    /**
     * 启动新的POST请求到队列
     */
    private void startPostRequest(String action, String url,
                                  Map<String, String> params,
                                  IBqRequestCallback callback,
                                  boolean autoRestart) {
        BqServiceTask serviceTask = new BqPostServiceTask(
                BqService.this, action, url, params, callback, requestHandler, autoRestart);
        addServiceTask(serviceTask);
    }

    /**
     * 启动新的文件下载请求到队列
     */
    private void startDownloadRequest(String action, String url,
                                      Map<String, String> params,
                                      IBqRequestCallback callback,
                                      boolean autoRestart) {
        BqServiceTask serviceTask = new BqDownloadServiceTask(
                BqService.this, action, url, params, callback, requestHandler, autoRestart);
        addServiceTask(serviceTask);
    }

    /**
     * Builds a BqLoopjDownloadServiceTask from the same arguments as the other builders and queues
     * it through addServiceTask.
     */
    private void startLoopjDownloadRequest(String action, String url,
                                      Map<String, String> params,
                                      IBqRequestCallback callback,
                                      boolean autoRestart) {
        BqServiceTask serviceTask = new BqLoopjDownloadServiceTask(
                BqService.this, action, url, params, callback, requestHandler, autoRestart);
        addServiceTask(serviceTask);
    }

    /**
     * 启动新的网络图片加载请求到队列
     */
    private void startLoadImageRequest(String action, String url,
                                       Map<String, String> params,
                                       IBqRequestCallback callback,
                                       boolean autoRestart) {
        BqServiceTask serviceTask = new BqLoadImageServiceTask(
                BqService.this, action, url, params, callback, requestHandler, autoRestart);
        addServiceTask(serviceTask);
    }

    /**
     * 添加新的任务到任务队列的队头
     */
    private void addServiceTask(BqServiceTask serviceTask) {
        // Equality is action, url and reserveUrl. An equal queued task is replaced by the new
        // instance at the head, so the newer callback is kept. If an equal task is already
        // running, the new one is dropped entirely.
        int index = taskQueue.indexOf(serviceTask);
        if (index != -1) {
            taskQueue.remove(index);
            taskQueue.add(0, serviceTask);
        }
        if (!taskQueue.contains(serviceTask) &&
                !runningTasks.contains(serviceTask)) {
            taskQueue.add(0, serviceTask);
        }
        // Scheduling runs even when the new task was dropped as a duplicate of a running one.
        checkTaskQueue();
    }

    /**
     * This flag and the one below are set through the binder stub and read by the tasks while they
     * run.
     */
    public boolean isOnlyWifiDownloadImage() {
        return onlyWifiDownloadImage;
    }

    public boolean isOnlyDownloadReserveImage() {
        return onlyDownloadReserveImage;
    }
}
