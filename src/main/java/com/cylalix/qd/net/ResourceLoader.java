/*
 * Runs each HTTP request on a cached thread pool and posts its single outcome to the main thread
 * through the listener, tagged with a process-wide load id and the caller's requestId. Every
 * public overload goes through load; loadType, useCache and sync are not passed on. The returned
 * Task gates delivery: a cancelled Task drops callbacks that are still queued, although the
 * request itself runs to completion.
 */
package com.cylalix.qd.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络资源加载：在工作线程里发 HTTP 请求，应答或错误交回主线程，带上调用方的请求号。
 */
public class ResourceLoader {

    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Lazily created singleton; the constructor keeps nothing from its Context, so it does not
     * matter which context created it.
     */
    private static ResourceLoader instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger loadIds = new AtomicInteger();

    private ResourceLoader(Context context) {
    }

    public static synchronized ResourceLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceLoader(context);
        }
        return instance;
    }

    public LoadControler startLoadingResource(String url, String method, Map<String, String> headers,
            String contentType, byte[] body, int loadType, OnLoadListener listener, int timeout, int requestId) {
        return load(url, method, headers, contentType, body, listener, timeout, requestId);
    }

    public LoadControler startLoadingResource(String url, String method, Map<String, String> headers,
            String contentType, byte[] body, int loadType, int timeout, boolean useCache, boolean sync,
            OnLoadListener listener, int requestId) {
        return load(url, method, headers, contentType, body, listener, timeout, requestId);
    }

    public LoadControler startLoadingResource(String url, int loadType, OnLoadListener listener, int requestId) {
        return load(url, "GET", null, null, null, listener, DEFAULT_TIMEOUT, requestId);
    }

    private LoadControler load(final String url, final String method, final Map<String, String> headers,
            final String contentType, final byte[] body, final OnLoadListener listener, int timeout,
            final int requestId) {
        // Ids start at 1 and rise by one per load across all callers; the id is handed back as the
        // fourth callback argument.
        final int loadId = loadIds.incrementAndGet();
        // A zero or negative timeout falls back to 30000 ms, and the same value bounds both the
        // connect and each read.
        final int timeoutMs = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        final Task task = new Task();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setRequestMethod(method);
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    if (contentType != null) {
                        conn.setRequestProperty("Content-Type", contentType);
                    }
                    // Only POST sends a body: a body given with any other method is not written,
                    // and a POST with a null body sends an empty one.
                    if ("POST".equals(method)) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        if (body != null) {
                            out.write(body);
                        }
                        out.close();
                    }
                    // Any status outside 200-299 is an error. For example, 404 gives 404/100 = 4
                    // and posts error(404, "HTTP 404", ...), while 204 gives 2 and goes on to read
                    // the empty body.
                    final int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        task.post(new Runnable() {
                            public void run() {
                                listener.error(code, "HTTP " + code, url, loadId, requestId);
                            }
                        });
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    int n;
                    // Reads in 4 KB chunks until the end of the stream, so the whole response is
                    // held in memory before delivery.
                    while ((n = in.read(b)) != -1) {
                        buf.write(b, 0, n);
                    }
                    in.close();
                    final byte[] data = buf.toByteArray();
                    task.post(new Runnable() {
                        public void run() {
                            listener.data(data, data.length, url, loadId, requestId);
                        }
                    });
                } catch (final Exception e) {
                    // Connection failures, timeouts, malformed URLs and read errors all end here
                    // with code -1 and the exception's toString as the reason.
                    task.post(new Runnable() {
                        public void run() {
                            listener.error(-1, String.valueOf(e), url, loadId, requestId);
                        }
                    });
                } finally {
                    // Disconnect runs on every path, including the early return for a non-2xx
                    // status.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        return task;
    }

    private class Task implements LoadControler {

        /**
         * Volatile because cancel may be called from any thread, while the check runs on the main
         * thread.
         */
        private volatile boolean canceled;

        void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // Checked when the callback runs on the main thread, not when it is queued, so
                    // a cancel made before delivery still suppresses it.
                    if (!canceled) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void cancel() {
            canceled = true;
        }
    }
}
