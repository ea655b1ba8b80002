/*
 * Downloads a URL into a file on a background thread and reports to a Handler through Message.what
 * values, with whole-number percent strings in obj while the download runs. run drives download,
 * and every report goes through setResult. Once cancel has been called, setResult swaps results
 * for a single DOWNLOAD_ERR. shutdownRequested is written from the caller's thread and read here,
 * hence volatile; errorOccur is only touched on the download thread.
 */
package com.cylalix.qd.plugin_jlsb.more;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程,返回结果：0下载中(obj为进度百分比)，1下载完成，-1下载出错，-2网络错误
 * 
 */
public class DownloadThread extends Thread {

    /**
     * Used as the percent divisor when the server sends no Content-Length, in which case
     * getContentLength returns -1.
     */
    private static final int DEFAULT_FILE_LEN = 3500000;

    public static final int DOWNLOAD_ERR = -1;
    public static final int DOWNLOADING = 0;
    public static final int DOWNLOAD_OK = 1;
    public static final int NETWORK_ERR = -2;

    private String dUrl;
    private File dFile;
    private Handler dHandler = new Handler();
    private boolean errorOccur = false;
    private volatile boolean shutdownRequested = false;

    public DownloadThread(String url, File file, Handler handler) {
        this.dUrl = url;
        this.dFile = file;
        this.dHandler = handler;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            download();
        } catch (Exception e) {
            // Any exception from connecting, reading or writing ends as DOWNLOAD_ERR; after a
            // cancel, setResult makes sure that error is sent at most once.
            setResult(DOWNLOAD_ERR, "");
        }

    }

    private void download() throws Exception {
        URL url = new URL(dUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setRequestProperty("User-agent", "Mozilla/4.0");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-type", "application/vnd.android.package-archive");

        // Only status 200 replaces the file; any other code reports NETWORK_ERR and leaves any
        // existing file in place.
        if (conn.getResponseCode() == 200) {
            if (dFile.exists()) {
                dFile.delete();
            }

            InputStream fin = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(dFile);
            int total = conn.getContentLength();
            if (total == -1)
                total = DEFAULT_FILE_LEN;
            int len = 0, init = 0;
            byte[] buffer = new byte[1024];
            // The flag is checked before each read, so a cancel stops the copy within one
            // 1024-byte chunk unless the read itself blocks.
            while (!shutdownRequested && (len = fin.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                init += len;
                // The percent is cut at the decimal point, not rounded: 512 of 1024 bytes gives
                // "50.0" and sends "50", and 1023 of 1024 gives "99.90234" and sends "99".
                String pct = "" + (float) init / total * 100f;
                setResult(DOWNLOADING, pct.substring(0, pct.indexOf(".")));
            }
            fos.flush();
            fin.close();
            fos.close();
            // This line is also reached after a cancel breaks the loop; setResult then sends
            // DOWNLOAD_ERR instead of DOWNLOAD_OK.
            setResult(DOWNLOAD_OK, "");
            return;
        }

        setResult(NETWORK_ERR, "");
    }

    private void setResult(final int what, String pct) {
        Message msg = dHandler.obtainMessage();
        // Before a cancel, progress carries pct in obj and other results carry only what. After a
        // cancel, the first call becomes one DOWNLOAD_ERR and every later call is dropped, so the
        // handler sees at most one message after cancelling.
        if (!shutdownRequested) {
            msg.what = what;
            if (msg.what == DOWNLOADING) {
                msg.obj = pct;
            }
        } else if (errorOccur) {
            return;
        } else {
            msg.what = DOWNLOAD_ERR;
            errorOccur = true;
        }

        dHandler.sendMessage(msg);
    }

    /**
     * Stops the thread, causing it to shutdown as soon as possible.
     */
    public void cancel() {
        // The flag is set before the interrupt, so the read loop and setResult both observe the
        // cancel whichever of them runs next.
        shutdownRequested = true;
        interrupt();
    }

}
