// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype;

public interface DeviceInfo {

    /** Serial number of the reader's security chip. */
    String getCSN();

    /** Serial number of the reader. */
    String getSN();
}
