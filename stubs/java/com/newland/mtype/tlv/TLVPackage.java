// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

/** Tag -> value list, as device parameters travel. */
public class TLVPackage {

    private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        values.put(tag, value);
    }

    /** The value of tag, or null. */
    public byte[] getValue(int tag) {
        return values.get(tag);
    }

    public Map<Integer, byte[]> asMap() {
        return values;
    }
}
