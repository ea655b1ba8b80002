// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {

    private final ModuleType[] opened;

    public OpenCardReaderEvent(boolean success, boolean userCanceled, Throwable exception, ModuleType[] opened) {
        super(success, userCanceled, exception);
        this.opened = opened;
    }

    /** The readers that got a card. */
    public ModuleType[] getOpenedCardReaders() {
        return opened;
    }
}
