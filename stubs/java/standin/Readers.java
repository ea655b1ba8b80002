// Stand-in state of the card readers, printers and Bluetooth radio around the phone, written for
// this project: not vendor code. The vendor SDK stand-ins (com.itron.*, com.newland.*,
// com.example.bluedemo.*) read and record everything here; a test or the launcher sets it.
package standin;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Simulated devices for the app's reader and printer SDK stand-ins. Plain static state: set the
 * fields before the app reads, read the printed lists after it printed; {@link #reset()} restores
 * the defaults.
 *
 * <h3>What a read does</h3>
 * {@link #card} is the card the cardholder presents (null: none), {@link #pin} what they type
 * (null: they never confirm, the PIN entry times out; "": confirmed empty). {@link #next} says
 * how the next card read ends and is used up by it (back to {@link Outcome#CARD}):
 * CARD presents the card (IC cards are inserted where the reader accepts chips, else swiped),
 * TIMEOUT, CANCEL (user pressed cancel), BAD_SWIPE (swipe not readable), NONE_OPENED (Newland
 * reader event succeeds with no reader opened; Itron treats it as TIMEOUT). Itron's time-outs come
 * back at once; a Newland card read times out when the time the app gave it has passed on the app's
 * clock ({@link #waitOut}). Itron: Return_Result 0 ok, 10 cancelled, 1 time out, 2 no device, 3 bad read,
 * 4 printer fault, with the data fields null on failure. Newland: cancel = event isUserCanceled,
 * time out = failed event carrying a DeviceRTException, bad swipe = SwipResultType not SUCCESS,
 * PIN time out = startStandardPinInput returns null.
 *
 * <h3>Itron audio reader (CommandController, PSAM keys in {@link Keys})</h3>
 * <ul>
 * <li>Get_PsamNo: Return_PSAMNo = {@link #itronPsamNo} packed BCD.</li>
 * <li>Get_CardNo: Return_CardNo = ASCII PAN.</li>
 * <li>Get_ExtCtrlConOperator (swipe + PIN): Return_PSAMNo as above;
 * Return_PSAMPIN = 3DES(ITRON_PIN_KEY, ISO-0 PIN block with the PAN) (8 bytes);
 * Return_PSAMTrack = 3DES(ITRON_TRACK_KEY, FF-padded to 8: L2 | track2 | L3 | track3), L = number
 * of track characters (1 byte; L3 = 0 and nothing after it without track 3), tracks packed two
 * digits a byte with separator nibble D and an F nibble when odd;
 * Return_ENCCardNo = 3DES(ITRON_TRACK_KEY, FF-padded packed PAN). Random and amount are not used.</li>
 * <li>Get_PIN (IC): Return_PSAMPIN = 3DES(ITRON_PIN_KEY, ISO-0 PIN block with the card's PAN).</li>
 * <li>Get_ThroughOrders: orders = n items of [len][command]; a lone 0x31 powers the card on and is
 * the IC read's wait for the card (uses {@link #next}; answer: the ATR of an IC card); APDUs go to
 * the inserted IC card; reply [len][response] per item, Return_Order = items answered (0: no card).</li>
 * </ul>
 *
 * <h3>Newland reader (key slots per reader in {@link BtDevice})</h3>
 * <ul>
 * <li>loadMainKey(ENCRYPT_TMK, i, c, x): MK[i] = 3DES-decrypt(old MK[i], c); MK[1] starts as
 * {@link Keys#NEWLAND_MAIN_KEY}. Returns {@link Keys#checkValue} (4 bytes) of the new key.</li>
 * <li>loadWorkingKey(type, i, j, c): WK[j] = 3DES-decrypt(MK[i], c); returns its check value.
 * The app uses WK 2 = PIN, 3 = MAC, 4 = track data, all under MK 1.</li>
 * <li>startStandardPinInput(WorkingKey(j), ...): 3DES(WK[j], ISO-0 PIN block) with the PAN of the
 * card just read (USE_ACCT_HASH) or the digits of the account passed (USE_ACCOUNT); an empty PIN
 * gives 8 zero bytes; no KSN (empty).</li>
 * <li>Swiper.readEncryptResult(.., WorkingKey(j), ..): second/third track data =
 * 3DES(WK[j], FF-padded packed track) (third null without track 3); account: getAcctNo() = PAN,
 * getAcctHashId() = upper-case hex SHA-1 of the PAN.</li>
 * <li>calcMac(MAC_ECB, WorkingKey(j), d) = {@link Keys#macEcb}(WK[j], d);
 * encrypt(WorkingKey(j), ECB, d, iv) = 3DES(WK[j], d).</li>
 * <li>DeviceInfo: getCSN()/getSN() of the connected {@link BtDevice}.</li>
 * </ul>
 * IC cards answer APDUs as {@link Card} describes (the same for both readers).
 *
 * <h3>Bluetooth</h3>
 * {@link #bluetooth} lists devices near the phone. Newland DeviceManager.connect() succeeds only
 * for a reader in that list and in range; BlueToothService.ConnectToDevice(mac) only for a printer
 * in it and in range. The Android adapter itself (enabled, bonded devices, discovery results) is
 * the platform's: a test mirrors this list into it (e.g. Robolectric's ShadowBluetoothAdapter).
 *
 * <h3>Printed output</h3>
 * {@link #itronPrinted} (Set_PtrData lines, per copy, without their 2-character prefix),
 * {@link #newlandPrinted} (Printer.print texts), {@link #btPrinted} (each write/PrintCharacters,
 * as GBK text). Nothing is recorded while {@link #paperOut} is set.
 */
public final class Readers {

    public enum Outcome { CARD, TIMEOUT, CANCEL, BAD_SWIPE, NONE_OPENED }

    public static volatile Card card;
    public static volatile String pin;
    public static volatile Outcome next;
    /** Itron reader plugged into the audio jack. */
    public static volatile boolean itronPresent;
    /** Itron PSAM number (digits). */
    public static volatile String itronPsamNo;
    /** Every printer is out of paper. */
    public static volatile boolean paperOut;
    public static final List<BtDevice> bluetooth = new CopyOnWriteArrayList<BtDevice>();

    public static final List<String> itronPrinted = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> newlandPrinted = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> btPrinted = Collections.synchronizedList(new ArrayList<String>());

    static {
        reset();
    }

    private Readers() {
    }

    /**
     * Defaults: a magnetic card 6225880000000001 (track 2 and 3), PIN 123456, next read CARD,
     * Itron reader present with PSAM 8612345678900001, paper in; Bluetooth: Newland readers
     * "QD-ME31-0001" 8C:DE:52:00:00:31 (CSN NL31000000000001, SN 31000001) and "QD-ME30-0001"
     * 00:1B:10:00:00:01 (the seed's device 4; CSN NL30000000000001, SN 30000001) and the bonded printer
     * "QSprinter" 00:15:83:00:00:01; printed lists empty.
     */
    public static synchronized void reset() {
        card = Card.magnetic("6225880000000001D30122010000000000",
                "996225880000000001D1561560000000000000003000000114000030122D000000000000D00000000");
        pin = "123456";
        next = Outcome.CARD;
        itronPresent = true;
        itronPsamNo = "8612345678900001";
        paperOut = false;
        bluetooth.clear();
        bluetooth.add(BtDevice.reader("QD-ME31-0001", "8C:DE:52:00:00:31", "NL31000000000001", "31000001"));
        bluetooth.add(BtDevice.reader("QD-ME30-0001", "00:1B:10:00:00:01", "NL30000000000001", "30000001"));
        bluetooth.add(BtDevice.printer("QSprinter", "00:15:83:00:00:01", true));
        itronPrinted.clear();
        newlandPrinted.clear();
        btPrinted.clear();
    }

    /** How the card read now starting ends; {@link #next} goes back to CARD. No card = TIMEOUT. */
    public static synchronized Outcome takeOutcome() {
        Outcome o = next == null ? Outcome.CARD : next;
        next = Outcome.CARD;
        if (o == Outcome.CARD && card == null) {
            return Outcome.TIMEOUT;
        }
        return o;
    }

    /**
     * Waits until ms have passed on the app's clock (SystemClock, which the host moves on), as a
     * reader waits out the time the app gave it; false when cancelled or interrupted before then.
     */
    public static boolean waitOut(long ms, BooleanSupplier cancelled) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            if (cancelled.getAsBoolean()) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The device with this MAC (case-insensitive) in {@link #bluetooth}, or null. */
    public static BtDevice bluetoothDevice(String mac) {
        if (mac == null) {
            return null;
        }
        for (BtDevice d : bluetooth) {
            if (d.mac.equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }
}
