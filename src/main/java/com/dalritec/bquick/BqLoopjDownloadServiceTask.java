/*
 * Downloads one file to the task's target file using loopj's synchronous client. It skips the work
 * and sets a status code and message when parameters are empty, the file already exists, there is
 * no network, or the network setting forbids it. The constructor pulls optional basic-auth
 * credentials from the request params and removes a leftover temp file. doInBackground then runs
 * the checks in order and blocks on the GET, whose handler writes status, result and progress into
 * the task fields that the method finally returns.
 */
package com.dalritec.bquick;

import android.os.Handler;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.dalritec.bquick.util.Utils;

import java.io.File;
import java.util.Map;

import org.apache.http.Header;

class BqLoopjDownloadServiceTask extends BqDownloadServiceTask {

	public BqLoopjDownloadServiceTask(BqService service, String action,
									  String url, Map<String, String> params, IBqRequestCallback callback,
									  Handler requestHandler, boolean autoRestart) {
		super(service, action, url, params, callback, requestHandler, autoRestart);

		// Credentials stay unset when params is null or empty; a missing or empty entry becomes an
		// empty string, which later keeps basic auth off.
		if (this.params != null && this.params.size() > 0) {
			// 获取 BasicAuth Name 和 Password
			basicAuthName = this.params.get("base_auth_name");
			if (Utils.isEmpty(basicAuthName)) {
				basicAuthName = "";
			}
			basicAuthPass = this.params.get("base_auth_pass");
			if (Utils.isEmpty(basicAuthPass)) {
				basicAuthPass = "";
			}
		}

		if (tmpFile != null && tmpFile.exists()) {
			// 尝试删除这片垃圾吧
			tmpFile.delete();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		if (Utils.isEmpty(filePath) || Utils.isEmpty(fileName) || Utils.isEmpty(url)) {
			// 空参数异常
			status = BqServiceTaskStatus.RESULT_STATUS_PARAMS_INVALID;
			result = "Download Params Invalid !";
			return result;
		}

		try {
			if (targetFile.exists()) {
				status = BqServiceTaskStatus.RESULT_STATUS_DOWNLOAD_FILE_EXISTS;
				result = "Download File Exists !";
				return result;
			}

			// 使用 Loopj 的同步 Http 客户端实现下载
			if (BqApplication.getMe().getCurrentNetworkStatus() == -1) {
				// 无法连接网络异常
				status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
				result = "No Network Exception";
				return result;
			}
			if (!canDownloadWithNetwork()) {
				// 您当前设置只允许在WIFI下载
				status = BqServiceTaskStatus.RESULT_STATUS_ONLY_WIFI_DOWNLOAD;
				result = "Only Wifi Download Exception";
				return result;
			}

			// When the service wants preview images only, the reserve address replaces url, so the
			// empty check below must come after this swap.
			if (service.isOnlyDownloadReserveImage()) {
				// 仅下载预览图
				url = reserveUrl;
			}
			if (Utils.isEmpty(url)) {
				status = BqServiceTaskStatus.RESULT_STATUS_PARAMS_INVALID;
				result = "Null Url !";
				return result;
			}

			SyncHttpClient httpClient = new SyncHttpClient();
			if (!Utils.isEmpty(basicAuthName) && !Utils.isEmpty(basicAuthPass)) {
				httpClient.setBasicAuth(basicAuthName, basicAuthPass);
			}

			FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(targetFile) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// 下载完成
					status = BqServiceTaskStatus.RESULT_STATUS_COMPLETED;
					result = "Download File Completed !";
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
					// Download File Create Exception
					status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
					result = "Download File Create Exception !";
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// Progress comes as longs, as publishProgress takes them.
					publishProgress(bytesWritten, totalSize);
				}
			};
			// SyncHttpClient runs the request on this thread, so the handler callbacks have set
			// status and result before control reaches the return below; an exception thrown
			// anywhere in the try ends as the no-network status.
			httpClient.get(url, responseHandler);
		} catch (Exception e) {
			// 无法连接网络异常
			status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
			result = "No Network Exception";
		}
		return result;
	}
}
