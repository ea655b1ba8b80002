// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlotState {
    NO_CARD, CARD_INSERTED
}
