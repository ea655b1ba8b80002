// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype;

public enum ModuleType {
    COMMON_PININPUT, COMMON_LCD, COMMON_ICCARD, COMMON_CARDREADER, COMMON_SWIPER, COMMON_PRINTER, COMMON_KEYBOARD
}
