// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

/** The link to the reader closed without the app asking. */
public class ConnectionCloseEvent implements DeviceEvent {
}
