/*
 * Runs one HTTP GET for a BqService action and stores the outcome in the inherited status and
 * result fields. The constructor pulls the optional reserve URL and basic-auth credentials out of
 * the params map. doInBackground then checks the network, builds a blocking client and sends the
 * remaining params. Because SyncHttpClient runs the response callbacks before get returns, result
 * already holds the handler's value when doInBackground returns it.
 */
package com.dalritec.bquick;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dalritec.bquick.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;

class BqGetServiceTask extends BqServiceTask {
    // Constructor
    public BqGetServiceTask(BqService service,
                            String action, String url, Map<String, String> params,
                            IBqRequestCallback callback, Handler requestHandler, boolean autoRestart) {
        this.service = service;
        this.action = action;
        // Status and result start as NONE and an empty string until doInBackground overwrites
        // them.
        status = BqServiceTaskStatus.RESULT_STATUS_NONE;
        result = "";
        this.params = params;
        this.url = url;
        this.callback = callback;
        this.requestHandler = requestHandler;
        this.autoRestart = autoRestart;
        reserveUrl = "";
        // Missing or empty control keys fall back to "". Every entry but the basic auth keys is
        // sent as a query parameter below; those go to the client as credentials.
        if (params != null && params.size() > 0) {
            reserveUrl = params.get("reserve_url");
            if (Utils.isEmpty(reserveUrl)) {
                reserveUrl = "";
            }
            basicAuthName = params.get("base_auth_name");
            if (Utils.isEmpty(basicAuthName)) {
                basicAuthName = "";
            }
            basicAuthPass = params.get("base_auth_pass");
            if (Utils.isEmpty(basicAuthPass)) {
                basicAuthPass = "";
            }
        }
    }

    @Override
    protected String doInBackground(String... args) {
        // 提前检测网络连接是否存在
        if (BqApplication.getMe().getCurrentNetworkStatus() == -1) {
            status = BqServiceTaskStatus.RESULT_STATUS_NO_NETWORK;
            result = "No Network Exception";
            return result;
        }

        final SyncHttpClient client = new SyncHttpClient();

        // 是否需要设置BasicAuth
        if (!Utils.isEmpty(basicAuthName) && !Utils.isEmpty(basicAuthPass)) {
            client.setBasicAuth(basicAuthName, basicAuthPass);
        }

        final RequestParams requestParams = new RequestParams();

        if (params != null) {
            for (String key : params.keySet()) {
                if (key.equals("base_auth_name") || key.equals("base_auth_pass")) continue;
                String value = params.get(key);
                requestParams.put(key, value);
            }
        }

        // 同步发起请求
        client.get(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success keeps the real HTTP status code and decodes the body with the platform
                // default charset.
                status = statusCode;
                result = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, including a non-2xx reply, collapses to EXCEPTION and the literal
                // "Failure", and the server's code and body are dropped.
                status = BqServiceTaskStatus.RESULT_STATUS_EXCEPTION;
                result = "Failure";
            }
        });

        // 等待网络请求完成
        return result;
    }

    /**
     * 生成Get请求的参数串
     */
    private String makeGetParamsWithMap(Map<String, String> params) {
        // Joins entries as key=value pairs separated by '&', URL-encoding only the values as
        // UTF-8. For {q: "a b"} the builder holds "&q=a+b", and the leading '&' is cut to give
        // "q=a+b". A null or empty map, or an encoding exception, returns the empty string.
        String res = "";
        if (params != null && params.size() > 0) {
            try {
                StringBuilder sb = new StringBuilder();
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    sb.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
                if (sb.length() > 0) {
                    res = sb.substring(1);
                } else {
                    res = sb.toString();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
