// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    /** The account passed is the hash id of the card just swiped; the reader uses that card's PAN. */
    USE_ACCT_HASH,
    /** The account passed is the PAN. */
    USE_ACCOUNT
}
