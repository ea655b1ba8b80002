// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {

    private final byte[] encrypPin;
    private final byte[] ksn;

    public PinInputEvent(boolean success, boolean userCanceled, Throwable exception, byte[] encrypPin, byte[] ksn) {
        super(success, userCanceled, exception);
        this.encrypPin = encrypPin;
        this.ksn = ksn;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
