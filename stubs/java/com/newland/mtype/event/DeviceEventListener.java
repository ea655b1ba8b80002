// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.event;

import android.os.Handler;

/**
 * Receives a reader event. If getUIHandler() gives a Handler, the event is delivered through it,
 * else on the thread that produced it.
 */
public interface DeviceEventListener<T extends DeviceEvent> {

    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
