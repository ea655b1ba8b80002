// Stand-in for the card readers' secure parts (Itron PSAM, Newland key store, IC card), written
// for this project: not vendor code. Keys and crypto helpers shared by the reader stand-ins; a
// server stand-in can use the same helpers to decrypt or check what the readers produce.
package standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fixed keys of the simulated readers and the DES helpers they use. All keys are double-length
 * triple-DES keys (K1 K2, used as K1 K2 K1); 8-byte keys work as single DES. Every cipher is
 * DESede/ECB/NoPadding; see {@link Readers} for what is encrypted with which key.
 */
public final class Keys {

    /** Itron PSAM: PIN key, encrypts the ISO-0 PIN block (Return_PSAMPIN). */
    public static final byte[] ITRON_PIN_KEY = fromHex("A1B2C3D4E5F60718293A4B5C6D7E8F90");

    /** Itron PSAM: data key, encrypts the track block (Return_PSAMTrack) and the card number (Return_ENCCardNo). */
    public static final byte[] ITRON_TRACK_KEY = fromHex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

    /**
     * Newland reader: main key in slot 1 as delivered (the app's own decipherPIN in
     * DeviceControllerImpl assumes this value). loadMainKey replaces it per reader.
     */
    public static final byte[] NEWLAND_MAIN_KEY = fromHex("11111111111111111111111111111111");

    /** IC card: key the simulated card computes its application cryptogram (9F26) with. */
    public static final byte[] CARD_AC_KEY = fromHex("2468ACE013579BDF13579BDF2468ACE0");

    private Keys() {
    }

    /** Triple-DES ECB encryption; data length must be a multiple of 8. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        return des(Cipher.ENCRYPT_MODE, key, data);
    }

    /** Triple-DES ECB decryption; data length must be a multiple of 8. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        return des(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] des(int mode, byte[] key, byte[] data) {
        byte[] k = new byte[24];
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 0, 8);
            System.arraycopy(key, 0, k, 8, 8);
            System.arraycopy(key, 0, k, 16, 8);
        } else if (key.length == 16) {
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        } else if (key.length == 24) {
            System.arraycopy(key, 0, k, 0, 24);
        } else {
            throw new IllegalArgumentException("key length " + key.length);
        }
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Key check value: the first 4 bytes of the key encrypting 8 zero bytes. */
    public static byte[] checkValue(byte[] key) {
        return Arrays.copyOf(encrypt(key, new byte[8]), 4);
    }

    /**
     * Clear ISO 9564 format-0 PIN block: (0, PIN length, PIN digits, F fill) XOR (0000, the 12
     * rightmost PAN digits without the check digit).
     */
    public static byte[] pinBlock(String pin, String pan) {
        // Any PIN length is accepted here, including an empty PIN, while ISO 9564 format 0 allows
        // only 4 to 12 digits.
        StringBuilder p = new StringBuilder();
        p.append('0').append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String digits = pan.replaceAll("[^0-9]", "");
        String body = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : "";
        if (body.length() > 12) {
            body = body.substring(body.length() - 12);
        }
        StringBuilder a = new StringBuilder("0000");
        for (int i = body.length(); i < 12; i++) {
            a.append('0');
        }
        a.append(body);
        byte[] x = fromHex(p.toString());
        byte[] y = fromHex(a.toString());
        for (int i = 0; i < 8; i++) {
            x[i] ^= y[i];
        }
        return x;
    }

    /**
     * Packs digit text two per byte: '0'-'9' as themselves, 'D' (or '=') as the separator nibble D;
     * odd length gets a trailing F nibble.
     */
    public static byte[] packDigits(String s) {
        String t = s.toUpperCase().replace('=', 'D');
        if (t.length() % 2 != 0) {
            t = t + "F";
        }
        return fromHex(t);
    }

    /** Pads with FF bytes to a multiple of 8 (no padding when already a multiple). */
    public static byte[] padFF(byte[] data) {
        int n = (data.length + 7) / 8 * 8;
        byte[] r = Arrays.copyOf(data, n);
        Arrays.fill(r, data.length, n, (byte) 0xFF);
        return r;
    }

    /**
     * "ECB" MAC as China UnionPay POS terminals compute it: zero-pad to 8, XOR all blocks, take the
     * 16 upper-case hex characters; encrypt the first 8, XOR with the last 8, encrypt again; the MAC
     * is the first 8 upper-case hex characters of that result, as 8 ASCII bytes.
     */
    public static byte[] macEcb(byte[] key, byte[] data) {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        byte[] h = toHex(x).getBytes();
        byte[] e = encrypt(key, Arrays.copyOfRange(h, 0, 8));
        for (int i = 0; i < 8; i++) {
            e[i] ^= h[8 + i];
        }
        e = encrypt(key, e);
        return toHex(e).substring(0, 8).getBytes();
    }

    /** CBC-MAC with full triple DES over data padded with 80 00.. (ISO 9797-1 alg. 1, pad 2). */
    public static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] d = Arrays.copyOf(data, (data.length + 8) / 8 * 8);
        d[data.length] = (byte) 0x80;
        byte[] v = new byte[8];
        for (int i = 0; i < d.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                v[j] ^= d[i + j];
            }
            v = encrypt(key, v);
        }
        return v;
    }

    public static byte[] fromHex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /** Upper-case hex. */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
        }
        return sb.toString();
    }
}
