/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV items in hex text, as the card readers send them (tags of one or more bytes, lengths of
 * one byte or 81 LL / 82 LLLL). Reading stops at the first item that does not fit, so padding
 * after the items (the readers' 80 80 …) is left out.
 */
final class Tlv {

    private Tlv() {
    }

    /** Tag (upper-case hex) → value (upper-case hex), in order; the first of a repeated tag wins. */
    static Map<String, String> parse(String hex) {
        Map<String, String> items = new LinkedHashMap<String, String>();
        String h = hex == null ? "" : hex.toUpperCase();
        int pos = 0;
        while (pos + 4 <= h.length()) {
            int start = pos;
            int first = Integer.parseInt(h.substring(pos, pos + 2), 16);
            pos += 2;
            if ((first & 0x1F) == 0x1F) {
                while (pos + 2 <= h.length() && (Integer.parseInt(h.substring(pos, pos + 2), 16) & 0x80) != 0) {
                    pos += 2;
                }
                pos += 2;
            }
            if (pos + 2 > h.length()) {
                break;
            }
            String tag = h.substring(start, pos);
            int len = Integer.parseInt(h.substring(pos, pos + 2), 16);
            pos += 2;
            if (len > 0x80) {
                int n = len - 0x80;
                if (n > 2 || pos + 2 * n > h.length()) {
                    break;
                }
                len = Integer.parseInt(h.substring(pos, pos + 2 * n), 16);
                pos += 2 * n;
            } else if (len == 0x80) {
                break;
            }
            if (pos + 2 * len > h.length()) {
                break;
            }
            if (!items.containsKey(tag)) {
                items.put(tag, h.substring(pos, pos + 2 * len));
            }
            pos += 2 * len;
        }
        return items;
    }
}
