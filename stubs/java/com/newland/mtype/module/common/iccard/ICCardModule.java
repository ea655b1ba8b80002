// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.iccard;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface ICCardModule {

    Map<ICCardSlot, ICCardSlotState> checkSlotsState();

    /** Powers the card on; returns its ATR. */
    byte[] powerOn(ICCardSlot slot, ICCardType type);

    void powerOff(ICCardSlot slot, ICCardType type);

    /** One APDU; the reply ends with the status word. */
    byte[] call(ICCardSlot slot, ICCardType type, byte[] apdu, long timeout, TimeUnit unit);
}
