// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
    NORMAL, OUTOF_PAPER, BUSY, FLASH_READWRITE_ERROR, HEAT_LIMITED
}
