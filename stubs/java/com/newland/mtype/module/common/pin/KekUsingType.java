// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.pin;

public enum KekUsingType {
    /** The main key is sent encrypted under the current main key. */
    ENCRYPT_TMK
}
