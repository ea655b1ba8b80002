/*
 * Carries one download's progress percentage and interrupted flag, both read through getters.
 */
package com.cylalix.qd.plugin_jlsb.common.downloadmanager;

/**
 * 一个下载任务的进度与中断状态
 */
public class DownloadTask {

	private long downloadPercent;// 下载进度百分比 0~100
	private boolean interrupt = false;// 是否已被中断

	public long getDownloadPercent() {
		return downloadPercent;
	}

	public boolean isInterrupt() {
		return interrupt;
	}
}
