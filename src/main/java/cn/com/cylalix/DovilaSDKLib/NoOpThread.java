/*
 * Thread subclass whose run returns at once, doing no work.
 */
package cn.com.cylalix.DovilaSDKLib;

public class NoOpThread extends Thread {
    public NoOpThread() {
    }

    @Override
    public void run() {
    }
}
