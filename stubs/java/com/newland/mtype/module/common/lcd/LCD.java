// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.lcd;

public interface LCD {

    void draw(String msg);

    void clearScreen();

    /** Shows msg, cleared after seconds. */
    void drawWithinTime(String msg, int seconds);
}
