// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {

    public DeviceRTException(int code, String msg) {
        super(msg + " [" + code + "]");
    }

    public DeviceRTException(int code, String msg, Throwable cause) {
        super(msg + " [" + code + "]", cause);
    }
}
