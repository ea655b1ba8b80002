// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class KeyBoardReadingEvent<T> extends AbstractProcessDeviceEvent {

    private final T rslt;

    public KeyBoardReadingEvent(boolean success, boolean userCanceled, Throwable exception, T rslt) {
        super(success, userCanceled, exception);
        this.rslt = rslt;
    }

    public T getRslt() {
        return rslt;
    }
}
