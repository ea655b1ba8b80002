package com.cylalix.qd.net;

/**
 * 资源加载结果回调，在主线程调用。
 */
public interface OnLoadListener {

    /**
     * 加载成功（HTTP 2xx）
     * @param data 应答内容
     * @param length 应答长度
     * @param url 请求地址
     * @param id 加载编号
     * @param requestId 调用方的请求号
     */
    void data(byte[] data, int length, String url, int id, int requestId);

    /**
     * 加载失败：连接失败、超时或非 2xx 应答
     * @param code HTTP 状态码，连接失败或超时为 -1
     */
    void error(int code, String reason, String url, int loadState, int requestId);
}
