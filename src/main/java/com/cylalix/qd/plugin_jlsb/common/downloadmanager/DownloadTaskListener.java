package com.cylalix.qd.plugin_jlsb.common.downloadmanager;

/**
 * Callbacks for one download task; every method receives the task it reports on, and errorDownload
 * also gets the failure cause.
 */
public interface DownloadTaskListener {
    /**
     * 开始下载前的回调
     * @param task
     */
    public void preDownload(DownloadTask task);

    /**
     * 更新下载任务进度
     * @param task
     */
    public void updateProcess(DownloadTask task);

    /**下载完成时回调函数
     * @param task
     */
    public void finishDownload(DownloadTask task);

    /**
     * 出错时执行的回调函数
     * @param task
     * @param e
     */
    public void errorDownload(DownloadTask task, Throwable e);
}
