// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.util;

public class Dump {

    /** Upper-case hex bytes separated by spaces ("" for null). */
    public static String getHexDump(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ISOUtils.hexString(new byte[] { b[i] }));
        }
        return sb.toString();
    }
}
