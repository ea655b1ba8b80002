/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.cylalix.qd.plugin_jlsb.common.downloadmanager.error;

/**
 * 下载出错的基类异常
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String detailMessage) {
		super(detailMessage);
	}
}
