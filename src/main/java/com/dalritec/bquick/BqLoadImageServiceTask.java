/*
 * Service task for a load request: it reads the folder and file name from the request params and,
 * in its background work, calls back through IBqRequestCallback so the requesting side decodes the
 * bitmap itself. The outcome becomes the task's status and result text, completed on success and
 * exception otherwise.
 */
package com.dalritec.bquick;

import android.os.Handler;
import android.os.RemoteException;

import com.dalritec.bquick.util.Utils;

import java.util.Map;

class BqLoadImageServiceTask extends BqServiceTask {
	private String fileName;
	private String filePath;
	
	public BqLoadImageServiceTask(BqService service, String action, String url, 
			Map<String, String> params, IBqRequestCallback callback, 
			Handler requestHandler, boolean autoRestart) {
		super();
		this.service = service;
		this.action = action;
		status = BqServiceTaskStatus.RESULT_STATUS_NONE;
		result = "";
		this.params = params;
		this.url = url;
		this.callback = callback;
		this.requestHandler = requestHandler;
		this.autoRestart = autoRestart;
		reserveUrl = "";
		fileName = "";
		filePath = "";
		// A missing or empty value for any of these keys is stored as "".
		if (this.params != null && this.params.size() > 0) {
			reserveUrl = this.params.get("reserve_url");
			if (Utils.isEmpty(reserveUrl)) {
				reserveUrl = "";
			}
			filePath = this.params.get("path");
			if (Utils.isEmpty(filePath)) {
				filePath = "";
			}
			fileName = this.params.get("name");
			if (Utils.isEmpty(fileName)) {
				fileName = "";
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		boolean res = false;
		try {
			// A RemoteException leaves res false, so the task reports failure.
			res = callback.loadBqImageBitmapAtHere(url, filePath, fileName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (res) {
			status = BqServiceTaskStatus.RESULT_STATUS_COMPLETED;
			result = "Image Load Success";
		} else {
			status = BqServiceTaskStatus.RESULT_STATUS_EXCEPTION;
			result = "Image Load Failed";
		}
		return result;
	}

}
