/*
 * Another DownloadException subtype whose constructor just forwards its detail message upward.
 */
package com.cylalix.qd.plugin_jlsb.common.downloadmanager.error;

public class NoMemoryException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public NoMemoryException(String detailMessage) {
        super(detailMessage);
    }
}
