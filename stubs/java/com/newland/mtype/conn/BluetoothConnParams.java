// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.conn;

/** A reader reached over Bluetooth by its MAC address. */
public class BluetoothConnParams implements DeviceConnParams {

    private final String address;

    public BluetoothConnParams(String mac) {
        this.address = mac;
    }

    public String getAddress() {
        return address;
    }
}
