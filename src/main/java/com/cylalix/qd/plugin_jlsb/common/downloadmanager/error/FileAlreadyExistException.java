/*
 * A DownloadException subtype that only passes its detail message to the parent constructor.
 */
package com.cylalix.qd.plugin_jlsb.common.downloadmanager.error;

public class FileAlreadyExistException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public FileAlreadyExistException(String detailMessage) {
        super(detailMessage);
    }
}
