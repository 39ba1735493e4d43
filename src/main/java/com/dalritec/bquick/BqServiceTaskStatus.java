/*
 * Defines shared integer codes. RUN_STATUS values are the Message what codes that tasks send to
 * RequestHandler. RESULT_STATUS values are the status a task reports to its callback on
 * completion: negative for failures and 10000 for success.
 */
package com.dalritec.bquick;

/**
 * As interface fields, these constants are implicitly public static final, so switch cases can use
 * them as compile-time constants.
 */
public interface BqServiceTaskStatus {
    /**
     * 请求任务运行开始
     */
    int RUN_STATUS_START = 17;

    /**
     * 请求任务运行被取消
     */
    int RUN_STATUS_CANCEL_START = 18;

    /**
     * 请求任务运行被取消成功
     */
    int RUN_STATUS_CANCELED = 19;

    /**
     * 请求任务运行结束(成功或发生错误)
     */
    int RUN_STATUS_COMPLETED = 20;

    /**
     * 请求任务运行发生进度变化
     */
    int RUN_STATUS_PROGRESS_UPDATE = 21;

    /**
     * 下载请求任务运行因为无网络而结束，自动重启任务并加入任务队列的队首
     */
    int RUN_STATUS_NO_NETWORK_RESTART = 23;

    /**
     * 请求任务运行因为无网络而结束(非下载请求)
     */
    int RUN_STATUS_NO_NETWORK = 22;

    /**
     * 请求结果：未知
     */
    int RESULT_STATUS_NONE = -1;

    /**
     * 请求结果：参数错误
     */
    int RESULT_STATUS_PARAMS_INVALID = -2;

    /**
     * 请求结果：无网络
     */
    int RESULT_STATUS_NO_NETWORK = -3;

    /**
     * 请求结果：图片加载时，设置了只有Wifi网络才能下载图片，
     * 但当前不是Wifi状态。
     */
    int RESULT_STATUS_ONLY_WIFI_DOWNLOAD = -4;

    /**
     * 请求结果：异常
     */
    int RESULT_STATUS_EXCEPTION = -5;

    /**
     * 请求结果：文件下载时，下载的路径中已经存在同名的文件
     */
    int RESULT_STATUS_DOWNLOAD_FILE_EXISTS = -6;

    /**
     * 请求结果：请求已经成功完成
     */
    int RESULT_STATUS_COMPLETED = 10000;
}
