// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype;

import com.newland.mtype.tlv.TLVPackage;

/** The connected reader. */
public interface Device {

    Object getBundle();

    void setBundle(Object bundle);

    /** The module object of that type (cast by the caller), or null if the reader has none. */
    Object getStandardModule(ModuleType type);

    DeviceInfo getDeviceInfo();

    /** Stops whatever the reader is doing and returns it to idle. */
    void reset();

    void setDeviceParams(TLVPackage params);

    TLVPackage getDeviceParams(int tag);
}
