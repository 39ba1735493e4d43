/*
 * Sends a form POST using loopj's synchronous client and returns the response text or a failure
 * message. The constructor copies its arguments into task fields and pulls the optional preview
 * address and basic-auth credentials out of params. doInBackground checks the network, copies
 * every param into the request body and blocks on the post. The post's handler writes status and
 * result before the method returns result.
 */
package com.dalritec.bquick;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dalritec.bquick.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class BqPostServiceTask extends BqServiceTask {

	public BqPostServiceTask(BqService service, String action,
			String url, Map<String, String> params, IBqRequestCallback callback,
			Handler requestHandler, boolean autoRestart) {
		// 初始化
		this.service = service;
		this.action = action;
		this.status = BqServiceTaskStatus.RESULT_STATUS_NONE;
		this.result = "";
		this.params = params;
		this.url = url;
		this.form = makePostParamsWithMap(this.params);
		this.callback = callback;
		this.requestHandler = requestHandler;
		this.autoRestart = autoRestart;

		// 获取预览图地址
		this.reserveUrl = "";

		// With null or empty params, reserveUrl stays the empty string set above and no
		// credentials are read.
		if (this.params != null && this.params.size() > 0) {
			// 获取预览图地址
			this.reserveUrl = this.params.get("reserve_url");
			if (Utils.isEmpty(this.reserveUrl)) {
				this.reserveUrl = "";
			}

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
	}
	
	protected List<NameValuePair> form;

	@Override
	protected String doInBackground(String... args) {
        if(BqApplication.getMe().getCurrentNetworkStatus() == -1){
            // 无法连接网络异常
            status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
            result = "No Network Exception";
            return result;
        } else {
            SyncHttpClient httpClient = new SyncHttpClient();
            if (!Utils.isEmpty(basicAuthName) && !Utils.isEmpty(basicAuthPass)) {
                httpClient.setBasicAuth(basicAuthName, basicAuthPass);
            }
            RequestParams requestParams = new RequestParams();
            if (this.params != null) {
                Set<String> keys = this.params.keySet();
                for (String key : keys) {
                    String val = this.params.get(key);
                    requestParams.put(key, val);
                }
            }

            // The synchronous client calls these handlers on this thread before post returns, so
            // the return below sees the values they set.
            httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // On success, status takes the HTTP status code itself, for example 200, and
                    // result takes the body decoded with the platform default charset.
                    status = statusCode;
                    result = new String(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    status = BqServiceTaskStatus.RESULT_STATUS_EXCEPTION;
                    result = "Failure";
                }
            });

            return result;
        }
	}
	
	/**
	 * Values are URL-encoded as UTF-8; if the encoding is refused, the list is cleared so no
	 * partial form is returned. A null or empty map gives an empty list.
	 */
	private List<NameValuePair> makePostParamsWithMap(Map<String, String> map) {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		if (map != null && map.size() > 0) {
			try {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					String val = map.get(key);
					formparams.add(new BasicNameValuePair(key, URLEncoder.encode(val, "UTF-8")));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				formparams.clear();
			}
		}
		
		return formparams;
	}

}
