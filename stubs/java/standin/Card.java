// Stand-in for a bank card as the simulated readers see it, written for this project: not vendor
// code. A magnetic card gives its tracks; an IC card also answers APDUs like a PBOC debit card.
package standin;

import java.util.Arrays;

/**
 * A card: track 2 (digits, 'D' as separator; PAN before it, YYMM expiry after it), optional
 * track 3, and whether it has a chip (then the readers take it as inserted instead of swiped
 * where they can read chips; its stripe can still be swiped).
 *
 * <p>The chip answers the commands the app sends (ICCard / DeviceControllerImpl):
 * SELECT by name of {@link #AID} or a prefix of it (FCI with 84 = AID and PDOL
 * 9F7A01 9F0206 5F2A02 in 9F38); GET PROCESSING OPTIONS (format 1: AIP 7C00, AFL 08010100 =
 * SFI 1 record 1); READ RECORD SFI 1 record 1 (template 70 with 57, 5F34, 5A, 5F24, in that
 * order); GENERATE AC (format 1: CID 80 = ARQC, ATC, 9F26, 19-byte 9F10); EXTERNAL
 * AUTHENTICATE (9000). Anything else: 6D00 (6A82 / 6A83 for an unknown AID / record).
 * 9F26 = {@link Keys#cbcMac} under {@link Keys#CARD_AC_KEY} over the GENERATE AC data || AIP || ATC.
 */
public final class Card {

    public static final String AID = "A000000333010101";
    static final String AIP = "7C00";
    /** 19 bytes: the app takes exactly 19 bytes of 9F10 from the GENERATE AC reply. */
    static final String IAD = "07010103A00000" + "0A01" + "00000000000000000000";

    public final String pan;
    public final String track2;
    public final String track3;
    public final boolean ic;
    private int atc = 0;

    public Card(String track2, String track3, boolean ic) {
        this.track2 = track2.toUpperCase().replace('=', 'D');
        this.track3 = track3 == null ? null : track3.toUpperCase().replace('=', 'D');
        int d = this.track2.indexOf('D');
        this.pan = d < 0 ? this.track2 : this.track2.substring(0, d);
        this.ic = ic;
    }

    /** Magnetic-stripe card; track3 may be null. */
    public static Card magnetic(String track2, String track3) {
        return new Card(track2, track3, false);
    }

    /** Chip card (PBOC), with the same track 2 on its stripe and in its tag 57. */
    public static Card ic(String track2) {
        return new Card(track2, null, true);
    }

    /** YYMM after the separator of track 2 ("" if none). */
    public String expiry() {
        int d = track2.indexOf('D');
        return d < 0 || d + 5 > track2.length() ? "" : track2.substring(d + 1, d + 5);
    }

    /** Answer to reset of the chip. */
    public byte[] atr() {
        return Keys.fromHex("3B6500002063CB6A00");
    }

    /** One APDU to the chip; the reply ends with the status word. */
    public synchronized byte[] apdu(byte[] c) {
        if (!ic || c == null || c.length < 4) {
            return sw("6D00");
        }
        int ins = c[1] & 0xFF;
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xFF))) : new byte[0];
        switch (ins) {
            case 0xA4: {
                String name = Keys.toHex(data);
                if (name.length() == 0 || !AID.startsWith(name)) {
                    return sw("6A82");
                }
                return reply(fci());
            }
            case 0xA8:
                return reply(tlv("80", AIP + "08010100"));
            case 0xB2: {
                int rec = c[2] & 0xFF;
                int sfi = (c[3] & 0xFF) >> 3;
                if (sfi != 1 || rec != 1) {
                    return sw("6A83");
                }
                return reply(record());
            }
            // GENERATE AC answers with an ARQC (CID 80) whatever cryptogram type P1 asks for, and
            // ignores P1 altogether, whereas an EMV card must answer a request for an AAC with an
            // AAC and may answer a TC request with a TC.
            case 0xAE: {
                atc++;
                String atcHex = String.format("%04X", atc & 0xFFFF);
                byte[] in = Keys.fromHex(Keys.toHex(data) + AIP + atcHex);
                String ac = Keys.toHex(Keys.cbcMac(Keys.CARD_AC_KEY, in));
                return reply(tlv("80", "80" + atcHex + ac + IAD));
            }
            // EXTERNAL AUTHENTICATE always returns 9000 and never looks at the issuer
            // authentication data, whereas an EMV card checks the ARPC it is sent and answers 6300
            // when it does not match.
            case 0x82:
                return sw("9000");
            default:
                return sw("6D00");
        }
    }

    private String fci() {
        String a5 = tlv("50", Keys.toHex("PBOC DEBIT".getBytes()))
                + tlv("87", "01")
                + tlv("9F38", "9F7A019F02065F2A02");
        return tlv("6F", tlv("84", AID) + tlv("A5", a5));
    }

    /** Tag 57 comes first and 5F34 right after it: the app finds both by text search. */
    private String record() {
        String exp = expiry();
        String body = tlv("57", Keys.toHex(Keys.packDigits(track2)))
                + tlv("5F34", "01")
                + tlv("5A", Keys.toHex(Keys.packDigits(pan)))
                + (exp.length() == 4 ? tlv("5F24", exp + "31") : "");
        return tlv("70", body);
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static byte[] reply(String hex) {
        return Keys.fromHex(hex + "9000");
    }

    private static byte[] sw(String s) {
        return Keys.fromHex(s);
    }
}
