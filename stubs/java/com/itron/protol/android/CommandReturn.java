// Stand-in for the Itron reader SDK (not vendor code), written for this project from how the app
// calls it. Result of one CommandController command.
package com.itron.protol.android;

/**
 * Data fields stay null when the command failed; Return_Result 0 = ok, 10 = cancelled by the
 * user, other values = failure (see standin.Readers).
 */
public class CommandReturn {

    public byte[] Return_PSAMNo;
    public byte[] Return_CardNo;
    public byte[] Return_PSAMTrack;
    public byte[] Return_PSAMPIN;
    public byte[] Return_ENCCardNo;
    public byte[] Return_ThroughDate;
    public int Return_Result;
    /** Get_ThroughOrders: number of orders the reader carried out. */
    public int Return_Order;

    public CommandReturn() {
    }
}
