/*
 * Static wrappers over android.util.Log with the same tags and levels; each converts the message
 * with String.valueOf, so a null message is logged as the text null.
 */
package com.cylalix.qd.plugin_jlsb.common;

/**
 * 日志工具，转交给 android.util.Log。
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
