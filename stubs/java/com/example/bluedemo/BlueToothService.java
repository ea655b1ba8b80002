// Stand-in for the Bluetooth receipt-printer service library (not vendor code), written for this
// project from how the app calls it. No socket: the printer is a standin.BtDevice and what it
// prints goes to standin.Readers.btPrinted.
package com.example.bluedemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import standin.BtDevice;
import standin.Readers;

/**
 * SPP link to a receipt printer. State changes are posted to the handler as what = 1,
 * arg1 = state: 2 connecting, 3 connected, then 6 ready to print; 5 the connect failed; 0 the link
 * was lost. getState() is 3 while connected.
 */
public class BlueToothService {

    private static final int MESSAGE_STATE_CHANGE = 1;

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_CONNECT_FAILED = 5;
    private static final int STATE_READY = 6;

    private final Context context;
    private final Handler handler;
    private volatile int state = STATE_NONE;
    private volatile BtDevice printer;

    public BlueToothService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Bluetooth switched on. */
    public boolean IsOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public Set<BluetoothDevice> GetBondedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        return bonded == null ? new HashSet<BluetoothDevice>() : bonded;
    }

    public int getState() {
        return state;
    }

    /** Connects to the printer with this MAC; the outcome arrives through the handler. */
    public synchronized void ConnectToDevice(String mac) {
        printer = null;
        post(STATE_CONNECTING);
        BtDevice d = Readers.bluetoothDevice(mac);
        if (d == null || d.reader || !d.inRange) {
            post(STATE_CONNECT_FAILED);
            return;
        }
        printer = d;
        post(STATE_CONNECTED);
        sendState(STATE_READY);
    }

    public synchronized void DisConnected() {
        printer = null;
        state = STATE_NONE;
    }

    /** Raw bytes to the printer (text or ESC commands). */
    public void write(byte[] data) {
        BtDevice p = printer;
        if (state != STATE_CONNECTED || p == null) {
            return;
        }
        if (!p.inRange || !Readers.bluetooth.contains(p)) {
            printer = null;
            post(STATE_NONE);
            return;
        }
        if (!Readers.paperOut) {
            Readers.btPrinted.add(new String(data, Charset.forName("GBK")));
        }
    }

    /** Text in the printer's GBK code page. */
    public void PrintCharacters(String text) {
        write(text.getBytes(Charset.forName("GBK")));
    }

    private void post(int newState) {
        state = newState;
        sendState(newState);
    }

    private void sendState(int s) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, s, -1).sendToTarget();
    }
}
