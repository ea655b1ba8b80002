/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.util.Map;

import standin.Keys;
import standin.audio.AudioReader;

/**
 * The card as the app server reads it out of a reader's ciphered data, with the readers' keys
 * (standin.Keys, the audio reader's keys, a Newland reader's working keys from {@link Terminals}):
 * the card number, the cardholder's PIN block in clear (ISO 9564 format 0) and, for a chip card,
 * its EMV data. One factory per reader family; each throws {@link IllegalArgumentException} when
 * the data cannot be read.
 */
final class CardData {

    /** Card number (PAN). */
    final String pan;
    /** Clear PIN block as the reader formed it (garbage when the reader sent no real PIN). */
    final byte[] pinBlock;
    /** EMV data of a chip card as hex TLVs (9F26 …), "" for a swiped card. */
    final String icData;

    private CardData(String pan, byte[] pinBlock, String icData) {
        if (pan == null || !pan.matches("\\d{12,19}")) {
            throw new IllegalArgumentException("no card number in the reader data");
        }
        this.pan = pan;
        this.pinBlock = pinBlock;
        this.icData = icData == null ? "" : icData;
    }

    boolean isIc() {
        return icData.length() > 0;
    }

    /** 622588******0001: the first 6 and the last 4 digits. */
    String masked() {
        StringBuilder b = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            b.append('*');
        }
        return b.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * Itron swipe (TRANS_ONLINE, SEARCH_BALANCE): MAINCARDACCOUNT = the packed card number,
     * TRADEDATA = [L2][track 2][L3][track 3], both under ITRON_TRACK_KEY; PERSONIDDATA = the PIN
     * block under ITRON_PIN_KEY.
     */
    static CardData itronSwipe(String cardNo, String track, String pin) {
        byte[] t = decrypt(Keys.ITRON_TRACK_KEY, track);
        String track2 = Keys.toHex(t).substring(2, 2 + (t[0] & 0xFF));
        String pan = panOf(track2);
        if (!pan.equals(digits(Keys.toHex(decrypt(Keys.ITRON_TRACK_KEY, cardNo))))) {
            throw new IllegalArgumentException("card number and track 2 differ");
        }
        return new CardData(pan, decrypt(Keys.ITRON_PIN_KEY, pin), null);
    }

    /** Itron chip (DFB_IC_*): MDATA = tag-55 TLVs (5A first) then the PIN block under ITRON_PIN_KEY. */
    static CardData itronChip(String mdata) {
        String tlv = withoutPin(mdata);
        Map<String, String> items = Tlv.parse(tlv);
        return new CardData(chipPan(items), decrypt(Keys.ITRON_PIN_KEY, pinOf(mdata)), tlv);
    }

    /**
     * Audio-jack reader (SUPERPAY_*): MDATA = TLVs 5A, DF02 track 2 ([L][track] under the reader's
     * TRACK_KEY), DF04 PIN block under its PIN_KEY, 55 the chip's EMV data.
     */
    static CardData audio(String mdata) {
        Map<String, String> items = Tlv.parse(mdata);
        if (!items.containsKey("DF02") || !items.containsKey("DF04")) {
            throw new IllegalArgumentException("no track 2 or PIN in the reader data");
        }
        byte[] t = decrypt(AudioReader.TRACK_KEY, items.get("DF02"));
        String pan = panOf(Keys.toHex(t).substring(2, 2 + (t[0] & 0xFF)));
        String ic = items.containsKey("55") ? items.get("55") : null;
        return new CardData(pan, decrypt(AudioReader.PIN_KEY, items.get("DF04")), ic);
    }

    /**
     * Newland reader (XDL_COMBINE_*), with its working keys: a swipe (CARD_TYPE "0") is 02 LL
     * track 2 [03 LL track 3] under the data key, a chip (CARD_TYPE "1") its tag-55 TLVs; both
     * padded with 80 to 8 bytes, then the PIN block under the PIN key.
     */
    static CardData newland(String mdata, boolean chip, Terminals.WorkingKeys keys) {
        String data = withoutPin(mdata);
        byte[] pin = decrypt(keys.pin, pinOf(mdata));
        Map<String, String> items = Tlv.parse(data);
        if (chip) {
            return new CardData(chipPan(items), pin, data);
        }
        if (!items.containsKey("02")) {
            throw new IllegalArgumentException("no track 2 in the reader data");
        }
        return new CardData(panOf(unpack(decrypt(keys.data, items.get("02")))), pin, null);
    }

    // ---------------------------------------------------------------- helpers

    private static String withoutPin(String mdata) {
        if (mdata == null || mdata.length() < 32) {
            throw new IllegalArgumentException("reader data too short");
        }
        return mdata.substring(0, mdata.length() - 16);
    }

    private static String pinOf(String mdata) {
        return mdata.substring(mdata.length() - 16);
    }

    /** The card number of chip data: 5A, else track 2 equivalent (57) up to its separator. */
    private static String chipPan(Map<String, String> items) {
        if (items.containsKey("5A")) {
            return digits(items.get("5A"));
        }
        if (items.containsKey("57")) {
            return panOf(items.get("57"));
        }
        throw new IllegalArgumentException("no card number in the chip data");
    }

    /** Track 2 (digits, D separator) → the digits before the separator. */
    private static String panOf(String track2) {
        int d = track2.toUpperCase().indexOf('D');
        return d < 0 ? digits(track2) : track2.substring(0, d);
    }

    /** Packed track, F-padded → its characters. */
    private static String unpack(byte[] packed) {
        return Keys.toHex(packed).replaceAll("F+$", "");
    }

    /** Hex text of packed digits → the digits (F padding dropped). */
    private static String digits(String hex) {
        return hex.toUpperCase().replaceAll("F+$", "");
    }

    private static byte[] decrypt(byte[] key, String hex) {
        if (hex == null || hex.length() == 0 || hex.length() % 16 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("not a cipher block: " + hex);
        }
        return Keys.decrypt(key, Keys.fromHex(hex));
    }
}
