/*
 * Downloads one file over HTTP into a directory, resuming from a partial ".bqtmp" file when one
 * exists. The constructor reads the directory, file name and fallback URL from params and makes
 * sure the tmp file starts with an 8-byte length header. doInBackground checks the network rules
 * and probes url, then reserveUrl if url does not answer 200. It then either finishes from a tmp
 * file that is already complete or sends a Range request and writes the body after the header.
 * saveFile copies the tmp file, minus its header, to the target, and the tmp file is then deleted.
 */
package com.dalritec.bquick;

import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;

import com.dalritec.bquick.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.params.HttpParams;

class BqDownloadServiceTask extends BqServiceTask {
    protected String fileName;
    protected String filePath;
    /**
     * Stays null when params is null or empty; doInBackground returns before using it, because
     * filePath is then "".
     */
    protected File targetFile;
    /**
     * Holds an 8-byte value from Utils.longToByte followed by the body bytes received so far, so
     * the body length is always length() - 8.
     */
    protected File tmpFile;

    public BqDownloadServiceTask(BqService service, String action,
                                 String url, Map<String, String> params,
                                 IBqRequestCallback callback, Handler handler,
                                 boolean autoRestart) {
        this.service = service;
        this.action = action;
        this.status = BqServiceTaskStatus.RESULT_STATUS_NONE;
        this.result = "";
        this.params = params;
        this.url = url;
        this.callback = callback;
        this.requestHandler = handler;
        this.autoRestart = autoRestart;

        // 保存reserve_url
        reserveUrl = "";
        // fileName
        fileName = "";
        // filePath
        filePath = "";

        // Without params, reserveUrl, filePath and fileName all stay "", which doInBackground
        // reports as PARAMS_INVALID.
        if (this.params != null && this.params.size() > 0) {
            // reserve_url
            reserveUrl = this.params.get("reserve_url");
            if (Utils.isEmpty(reserveUrl)) {
                reserveUrl = "";
            }
            // file path
            filePath = this.params.get("path");
            if (Utils.isEmpty(filePath)) {
                filePath = "";
            }
            // file name
            fileName = this.params.get("name");
            if (Utils.isEmpty(fileName)) {
                fileName = "";
            }

            this.targetFile = new File(filePath, fileName);
            this.tmpFile = new File(filePath, fileName + ".bqtmp");
            // set tmp file content length
            if (tmpFile.length() == 0) {
                // A missing or empty tmp file gets a zero header, so the later length() - 8
                // arithmetic starts at 0. A non-empty tmp file is left as it is, so a later run
                // resumes from it. Failures are only printed.
                RandomAccessFile tmpAccess = null;
                try {
                    tmpAccess = new RandomAccessFile(tmpFile, "rw");
                    tmpAccess.seek(0);
                    byte[] lengthBytes = Utils.longToByte(0);
                    tmpAccess.write(lengthBytes, 0, 8);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (tmpAccess != null) {
                        try {
                            tmpAccess.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * True on wifi, or on any connection type when the service is not limited to wifi-only
     * downloads; callers check the no-network case separately.
     */
    protected boolean canDownloadWithNetwork() {
        int networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
        // 1: wifi
        boolean canDownload = networkStatus == ConnectivityManager.TYPE_WIFI;
        if (!service.isOnlyWifiDownloadImage()) canDownload = true;
        return canDownload;
    }

    /**
     * Copies tmp to dst without the 8-byte header, so a 1032-byte tmp file gives a 1024-byte
     * target. Any IOException is printed and gives false, and dst may then be partly written.
     */
    protected boolean saveFile(File tmp, File dst) {
        boolean saveResult = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(tmp);
            os = new FileOutputStream(dst);
            byte[] buffer = new byte[10240];
            int len;
            // skip 8 bytes content length
            is.skip(8);
            // copy file
            while (-1 != (len = is.read(buffer, 0, buffer.length))) {
                os.write(buffer, 0, len);
            }
            saveResult = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveResult;
    }

    /**
     * Returns result, with status set to a BqServiceTaskStatus code or to the HTTP code of an
     * unexpected reply. The checks run in order and each returns early: params, existing target,
     * network, wifi rule, URL. Any IOException from the requests or the file writes is reported as
     * NO_NETWORK.
     */
    @Override
    protected String doInBackground(String... args) {
        // check params
        if (Utils.isEmpty(filePath) || Utils.isEmpty(fileName) ||
                Utils.isEmpty(url)) {
            // Invalid Params
            status = BqServiceTaskStatus.RESULT_STATUS_PARAMS_INVALID;
            result = "Download Params Invalid !";
            return result;
        }

        // Declared outside the try so the outer finally can close whichever client was created
        // last.
        AndroidHttpClient httpClient = null;
        try {
            // check if file exist
            if (targetFile.exists()) {
                // File Exist Exception
                status = BqServiceTaskStatus.RESULT_STATUS_DOWNLOAD_FILE_EXISTS;
                result = "Download File Exists !";
                return result;
            }

            // check if we have network status
            int networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
            // -1: no network
            if (networkStatus == -1) {
                // No Network Exception
                status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
                result = "No Network Exception";
                return result;
            }

            // check if we can download with current network
            if (!canDownloadWithNetwork()) {
                // Only Wifi Download Exception
                status = BqServiceTaskStatus.RESULT_STATUS_ONLY_WIFI_DOWNLOAD;
                result = "Only Wifi Download Exception";
                return result;
            }

            // if only download reserver image
            if (service.isOnlyDownloadReserveImage()) {
                // In this mode the main url is dropped, so an empty reserveUrl ends in "Null Url
                // !" below.
                url = reserveUrl;
            }

            // Request Url
            if (Utils.isEmpty(url)) {
                // Null Url
                status = BqServiceTaskStatus.RESULT_STATUS_PARAMS_INVALID;
                result = "Null Url !";
                return result;
            }

            // Create a new HttpClient
            httpClient = AndroidHttpClient.newInstance("BqDownloadService");
            // 自动跳转
            HttpParams httpParams = httpClient.getParams();
            httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
            // 发起请求
            HttpGet httpGet = new HttpGet(url);

            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // The body of this response is never read. Only its status and declared length are
            // used, and any bytes come from a separate ranged request below, so the client is
            // closed at once.
            httpClient.close();

            // if not 200 OK, retry with reserve url
            if (HttpStatus.SC_OK != statusCode && !Utils.isEmpty(reserveUrl)) {
                // Any status other than 200 gets one more attempt with reserveUrl, when there is
                // one; its status decides the rest.
                url = reserveUrl;
                // Create a new HttpClient
                httpClient = AndroidHttpClient.newInstance("BqDownloadService");
                // 自动跳转
                httpParams = httpClient.getParams();
                httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
                // 发起请求
                httpGet = new HttpGet(url);
                response = httpClient.execute(httpGet);
                statusCode = response.getStatusLine().getStatusCode();
                httpClient.close();
            }

            if (HttpStatus.SC_OK == statusCode) {
                // Negative when the server sends no length. This value is kept for the rest of the
                // method, even for the later ranged reply, so it always means the size of the
                // whole file.
                long totalLength = response.getEntity().getContentLength();
                // A tmp file longer than the body, or a body of unknown length, starts anew
                if (tmpFile.length() - 8 > totalLength) {
                    RandomAccessFile tmpAccess = new RandomAccessFile(tmpFile, "rw");
                    tmpAccess.setLength(8);
                    tmpAccess.close();
                }

                // 判断totalLength与我们tmp文件之前记录是否相同
                if (tmpFile.length() - 8 == totalLength) {
                    // The tmp file already holds the whole body, for example 5000 body bytes in a
                    // 5008-byte file for a length of 5000, so it is saved without downloading
                    // again. A zero-length body with a fresh tmp file also lands here.
                    if (saveFile(tmpFile, targetFile)) {
                        tmpFile.delete();
                        // Complete
                        status = BqServiceTaskStatus.RESULT_STATUS_COMPLETED;
                        result = "Download File Completed !";
                    } else {
                        // Create Exception
                        status = BqServiceTaskStatus.RESULT_STATUS_EXCEPTION;
                        result = "Download File Create Exception !";
                    }
                    return result;
                } else {
                    // 检测网络环境
                    networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
                    // The network rules are checked again before the body request, since time has
                    // passed since the first check.
                    if (networkStatus == -1) {
                        // No Network Exception
                        status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
                        result = "No Network Exception";
                        return result;
                    }

                    // check if we can download with current network
                    if (!canDownloadWithNetwork()) {
                        // Only Wifi Download Exception
                        status = BqServiceTaskStatus.RESULT_STATUS_ONLY_WIFI_DOWNLOAD;
                        result = "Only Wifi Download Exception";
                        return result;
                    }

                    // Create a new HttpClient
                    httpClient = AndroidHttpClient.newInstance("BqDownloadService");
                    // 设置请求头实现断点续传
                    httpGet.addHeader("Range", "bytes=" + (tmpFile.length() - 8)
                            + "-");
                    // 自动跳转
                    httpParams = httpClient.getParams();
                    // This reuses the HttpGet executed last, so the resume goes to whichever of
                    // url or reserveUrl answered 200. The Range start is the number of body bytes
                    // already stored: a 4104-byte tmp file asks for bytes=4096-.
                    httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
                    // 发起请求
                    response = httpClient.execute(httpGet);
                    statusCode = response.getStatusLine().getStatusCode();
                    // Both 206 and 200 are accepted; a 200 sends the whole body, so writing then
                    // starts anew after the header.
                    if (HttpStatus.SC_PARTIAL_CONTENT == statusCode || HttpStatus.SC_OK == statusCode) {
                        // downloadSize is a file offset that includes the header. On 206, writing
                        // continues at the end of the tmp file; on 200 it restarts at offset 8.
                        // For a 4104-byte tmp file and a 206 reply it is 4104, and progress starts
                        // at 4096.
                        long downloadSize = HttpStatus.SC_OK == statusCode ? 8 : tmpFile.length();
                        // 保存流
                        RandomAccessFile tmpAccess = new RandomAccessFile(tmpFile, "rw");
                        InputStream is = null;
                        BufferedInputStream bis = null;
                        int BUFFER_SIZE = 1024 * 5;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        try {
                            // Truncating to downloadSize drops old bytes past the write position,
                            // which matters when a 200 reply rewinds to offset 8.
                            tmpAccess.setLength(downloadSize);
                            tmpAccess.seek(0);
                            byte[] lengthBytes = Utils.longToByte(totalLength);
                            // The header is rewritten with the full length taken from the first
                            // reply, not from this ranged one.
                            tmpAccess.write(lengthBytes, 0, 8);
                            is = response.getEntity().getContent();
                            bis = new BufferedInputStream(is, buffer.length);
                            tmpAccess.seek(downloadSize);
                            // 检测网络环境
                            networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
                            if (networkStatus == -1) {
                                // No Network Exception
                                status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
                                result = "No Network Exception";
                                return result;
                            }

                            // check if we can download with current network
                            if (!canDownloadWithNetwork()) {
                                // Only Wifi Download Exception
                                status = BqServiceTaskStatus.RESULT_STATUS_ONLY_WIFI_DOWNLOAD;
                                result = "Only Wifi Download Exception";
                                return result;
                            }

                            // A cancel stops the loop without setting an error status; the bytes
                            // written so far stay in the tmp file for a later resume.
                            while (!isCancelled()) {
                                len = bis.read(buffer, 0, buffer.length);
                                if (len == -1) {
                                    // A body of unknown length is whole when its stream ends
                                    if (totalLength < 0) totalLength = downloadSize - 8;
                                    break;
                                }

                                // 检测网络环境
                                networkStatus = BqApplication.getMe().getCurrentNetworkStatus();
                                // The network rules are checked for every chunk before it is
                                // written, so a chunk read when they fail is dropped.
                                if (networkStatus == -1) {
                                    // No Network Exception
                                    status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
                                    result = "No Network Exception";
                                    break;
                                }

                                // check if we can download with current network
                                if (!canDownloadWithNetwork()) {
                                    // Only Wifi Download Exception
                                    status = BqServiceTaskStatus.RESULT_STATUS_ONLY_WIFI_DOWNLOAD;
                                    result = "Only Wifi Download Exception";
                                    return result;
                                }

                                tmpAccess.write(buffer, 0, len);
                                downloadSize += len;

                                // Reports body bytes written so far and the expected total, which
                                // is negative for a length the server did not send.
                                publishProgress(downloadSize - 8, totalLength);
                            }
                        } finally {
                            httpClient.close();
                            tmpAccess.close();
                            if (bis != null) bis.close();
                            if (is != null) is.close();
                            // Runs on every exit from the try, including cancel and network loss.
                            // Only a body of exactly totalLength bytes is saved and its tmp file
                            // deleted: totalLength 10000 with downloadSize 10008 completes.
                            // Anything shorter keeps the tmp file for resuming.
                            if (downloadSize - 8 == totalLength) {
                                if (saveFile(tmpFile, targetFile)) {
                                    tmpFile.delete();
                                    // Complete
                                    status = BqServiceTaskStatus.RESULT_STATUS_COMPLETED;
                                    result = "Download File Completed !";
                                } else {
                                    // Create Exception
                                    status = BqServiceTaskStatus.RESULT_STATUS_EXCEPTION;
                                    result = "Download File Create Exception !";
                                }
                            }
                        }
                    } else {
                        httpClient.close();
                        // status takes the raw HTTP code, for example 404, rather than a
                        // BqServiceTaskStatus value.
                        status = statusCode;
                        result = "Download Response Exception !";
                        return result;
                    }
                }
            } else {
                // Reached when neither url nor reserveUrl answered 200; the code of the last
                // request is reported.
                status = statusCode;
                result = "Download Response Exception !";
                return result;
            }
        } catch (IOException e) {
            // No Network Exception
            status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
            result = "No Network Exception";
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
        // Reached after the download loop ends. result is then the completion text, the no-network
        // text, or, after a cancel or a short body, whatever value it held before.
        return result;
    }
}
