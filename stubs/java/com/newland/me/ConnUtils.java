// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.me;

public class ConnUtils {

    private static final DeviceManager DEVICE_MANAGER = new DeviceManager();

    /** The one device manager of the process. */
    public static DeviceManager getDeviceManager() {
        return DEVICE_MANAGER;
    }
}
