// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.pin;

public enum PinManageType {
    /** Main key / session (working) key. */
    MKSK
}
