// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/** Waits for a card on the listed readers (swiper, IC slot) and tells which one got it. */
public interface CardReader {

    /** Blocking: the opened readers; null when the user cancelled; throws on failure / time out. */
    ModuleType[] openCardReader(String msg, ModuleType[] types, long timeout, TimeUnit unit);

    /** The result arrives as an OpenCardReaderEvent. */
    void openCardReader(String msg, ModuleType[] types, long timeout, TimeUnit unit,
            DeviceEventListener<OpenCardReaderEvent> listener);

    void closeCardReader();

    void cancelCardRead();
}
