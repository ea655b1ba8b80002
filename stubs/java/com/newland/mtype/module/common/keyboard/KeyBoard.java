// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.util.concurrent.TimeUnit;

public interface KeyBoard {

    /** Reads a plain (unencrypted) entry of minLen..maxLen digits from the keypad. */
    void readPwd(DispType type, String title, String tips, int minLen, int maxLen, int timeout, TimeUnit unit,
            DeviceEventListener<KeyBoardReadingEvent<String>> listener);

    void cancelLastReading();
}
