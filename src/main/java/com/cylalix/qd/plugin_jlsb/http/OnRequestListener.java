/*
 * Callback contract for requests: onStart fires first, then onRequested gets parsed JSON or
 * onStrRequested gets raw text, with STATUS_OK or STATUS_ERR and the caller's requestId.
 */
package com.cylalix.qd.plugin_jlsb.http;

import org.json.JSONObject;

public interface OnRequestListener {

    int STATUS_OK = 0;
    int STATUS_ERR = -1;
    
    /**
     * 请求开始调用
     */
    void onStart();

    /**
     * 请求结束回调
     * 
     * @param status
     *            请求状态
     * @param info
     *            返回信息
     * @param requestId
     */
    void onRequested(int status, JSONObject info, int requestId);

    void onStrRequested(int status, String info, int requestId);
}
