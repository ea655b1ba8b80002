// Stand-in for a Bluetooth device near the phone (Newland reader or receipt printer), written for
// this project: not vendor code.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device on the simulated Bluetooth radio. {@link #inRange} false makes connects fail and cuts an
 * open Newland link at its next call. A Newland reader keeps its key slots here, so keys survive
 * reconnects (slot 1 main key starts as {@link Keys#NEWLAND_MAIN_KEY}).
 */
public final class BtDevice {

    public final String name;
    public final String mac;
    /** true: Newland ME30/ME31 reader; false: receipt printer (BlueToothService). */
    public final boolean reader;
    /** Paired with the phone (the printer lookup takes bonded devices only). */
    public volatile boolean bonded;
    public volatile boolean inRange = true;
    /** Reader only: DeviceInfo.getCSN() / getSN(). */
    public volatile String csn;
    public volatile String sn;
    /** Reader only: main keys by index, working keys by index (clear values). */
    public final Map<Integer, byte[]> mainKeys = new ConcurrentHashMap<Integer, byte[]>();
    public final Map<Integer, byte[]> workingKeys = new ConcurrentHashMap<Integer, byte[]>();

    private BtDevice(String name, String mac, boolean reader, boolean bonded) {
        this.name = name;
        this.mac = mac;
        this.reader = reader;
        this.bonded = bonded;
        if (reader) {
            mainKeys.put(1, Keys.NEWLAND_MAIN_KEY.clone());
        }
    }

    /** A Newland reader (the app lists only names starting with "QD"). */
    public static BtDevice reader(String name, String mac, String csn, String sn) {
        BtDevice d = new BtDevice(name, mac, true, false);
        d.csn = csn;
        d.sn = sn;
        return d;
    }

    /** A receipt printer; the app uses bonded ones named QSprinter, MSP-100 or POS58MB. */
    public static BtDevice printer(String name, String mac, boolean bonded) {
        return new BtDevice(name, mac, false, bonded);
    }

    @Override
    public String toString() {
        return name + " " + mac;
    }
}
