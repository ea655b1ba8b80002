// Stand-in for the Itron reader SDK (not vendor code), written for this project from how the app
// calls it. Hex / BCD helpers.
package com.itron.android.ftf;

public class Util {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex of len bytes from offset. */
    public static String BinToHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return sb.toString();
    }

    public static byte[] HexToBin(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /** Packed BCD to its digits, two per byte. */
    public static String BcdToString(byte[] bcd) {
        return BinToHex(bcd, 0, bcd.length);
    }
}
