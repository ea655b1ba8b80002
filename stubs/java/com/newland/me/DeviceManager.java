// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it. It connects to the simulated readers of standin.Readers.bluetooth.
package com.newland.me;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.BluetoothConnParams;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;

import standin.BtDevice;
import standin.Readers;

/**
 * init() keeps how to reach the reader, connect() opens the link. connect() succeeds only for a
 * BluetoothConnParams whose MAC is a Newland reader in standin.Readers.bluetooth that is in range;
 * else it throws DeviceRTException. When the reader leaves range the next call on it fails and the
 * close listener gets a ConnectionCloseEvent.
 */
public class DeviceManager {

    public enum DeviceConnState {
        CONNECTED, DISCONNECTED
    }

    static final int ERR_CONNECT = -1001;
    static final int ERR_NOT_CONNECTED = -1002;

    private Context context;
    private String driverName;
    private DeviceConnParams connParams;
    private DeviceEventListener<ConnectionCloseEvent> closeListener;
    private MeDevice device;

    DeviceManager() {
    }

    public synchronized void init(Context context, String driverName, DeviceConnParams params,
            DeviceEventListener<ConnectionCloseEvent> listener) {
        this.context = context;
        this.driverName = driverName;
        this.connParams = params;
        this.closeListener = listener;
    }

    public synchronized void connect() {
        if (!(connParams instanceof BluetoothConnParams)) {
            throw new DeviceRTException(ERR_CONNECT, "not initialised with Bluetooth parameters");
        }
        String mac = ((BluetoothConnParams) connParams).getAddress();
        if (device != null && device.bt.mac.equalsIgnoreCase(mac) && device.alive()) {
            return;
        }
        device = null;
        BtDevice bt = Readers.bluetoothDevice(mac);
        if (bt == null || !bt.reader || !bt.inRange) {
            throw new DeviceRTException(ERR_CONNECT, "failed to connect to " + mac);
        }
        device = new MeDevice(this, bt);
    }

    public synchronized void disconnect() {
        device = null;
    }

    public synchronized void destroy() {
        device = null;
        connParams = null;
        closeListener = null;
        context = null;
        driverName = null;
    }

    /** The connected reader, or null. */
    public synchronized Device getDevice() {
        return device;
    }

    public synchronized DeviceConnState getDeviceConnState() {
        return device != null ? DeviceConnState.CONNECTED : DeviceConnState.DISCONNECTED;
    }

    public int getDriverMajorVersion() {
        return 1;
    }

    public int getDriverMinorVersion() {
        return 0;
    }

    synchronized boolean isCurrent(MeDevice d) {
        return device == d;
    }

    /** The reader went out of range: drop the link and tell the close listener. */
    void linkLost(MeDevice d) {
        DeviceEventListener<ConnectionCloseEvent> l;
        synchronized (this) {
            if (device != d) {
                return;
            }
            device = null;
            l = closeListener;
        }
        if (l != null) {
            deliver(l, new ConnectionCloseEvent());
        }
    }

    /** Hands an event to the listener, through its UI handler when it has one. */
    static <T extends DeviceEvent> void deliver(final DeviceEventListener<T> listener, final T event) {
        final Handler h = listener.getUIHandler();
        if (h == null) {
            listener.onEvent(event, null);
        } else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event, h);
                }
            });
        }
    }
}
