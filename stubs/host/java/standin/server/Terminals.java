/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.Keys;

/**
 * Keys of the Newland readers (devices 4 and 6), by the reader's CSN (the PN of the request):
 * XDL_CHECKIN (签到) hands out fresh working keys under the reader's terminal main key, REFRESH_KEY
 * hands out that main key under the reader's factory key ({@link Keys#NEWLAND_MAIN_KEY}). A new
 * reader still holds its factory key, so its first check-in keys do not load (their check values
 * differ): the app then asks REFRESH_KEY, loads the main key and checks in again.
 * Payments deciphers the reader's card data with the working keys of its last check-in.
 */
public final class Terminals {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The clear working keys of one check-in. */
    public static final class WorkingKeys {
        final byte[] pin;
        final byte[] data;
        final byte[] mac;

        WorkingKeys(byte[] pin, byte[] data, byte[] mac) {
            this.pin = pin;
            this.data = data;
            this.mac = mac;
        }
    }

    private final Map<String, byte[]> mainKeys = new LinkedHashMap<String, byte[]>();
    private final Map<String, WorkingKeys> workingKeys = new LinkedHashMap<String, WorkingKeys>();

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("XDL_CHECKIN", Terminals::checkIn)
                .op("REFRESH_KEY", Terminals::refreshKey);
    }

    /** The working keys of the reader's last check-in, or null when it never checked in. */
    public synchronized WorkingKeys keys(String csn) {
        return workingKeys.get(csn);
    }

    /** The reader's terminal main key (made on first use). */
    synchronized byte[] mainKey(String csn) {
        byte[] key = mainKeys.get(csn);
        if (key == null) {
            key = newKey();
            mainKeys.put(csn, key);
        }
        return key;
    }

    synchronized WorkingKeys newWorkingKeys(String csn) {
        WorkingKeys keys = new WorkingKeys(newKey(), newKey(), newKey());
        workingKeys.put(csn, keys);
        return keys;
    }

    /**
     * XDL_CHECKIN {ACOUNT_CODE, MER_ID, OPERATER_ID}, PN = the reader's CSN → WK1 (PIN), WK2 (card
     * data), WK3 (MAC) under the main key, KCV1..KCV3 their check values (4 bytes, hex); 100018
     * for an unknown operator.
     */
    static Reply checkIn(Call call) throws Exception {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null || !operator.merId().equals(call.str("MER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在");
        }
        String csn = call.top("PN");
        if (csn.isEmpty()) {
            return Reply.fail(Reply.BAD_REQUEST, "缺少终端号");
        }
        Terminals terminals = call.state().terminals();
        byte[] main = terminals.mainKey(csn);
        WorkingKeys keys = terminals.newWorkingKeys(csn);
        JSONObject json = new JSONObject();
        json.put("WK1", Keys.toHex(Keys.encrypt(main, keys.pin)));
        json.put("WK2", Keys.toHex(Keys.encrypt(main, keys.data)));
        json.put("WK3", Keys.toHex(Keys.encrypt(main, keys.mac)));
        json.put("KCV1", Keys.toHex(Keys.checkValue(keys.pin)));
        json.put("KCV2", Keys.toHex(Keys.checkValue(keys.data)));
        json.put("KCV3", Keys.toHex(Keys.checkValue(keys.mac)));
        return Reply.ok(json);
    }

    /** REFRESH_KEY (no body), PN = the reader's CSN → MK (the main key under the factory key), CHKVALUE. */
    static Reply refreshKey(Call call) throws Exception {
        String csn = call.top("PN");
        if (csn.isEmpty()) {
            return Reply.fail(Reply.BAD_REQUEST, "缺少终端号");
        }
        byte[] main = call.state().terminals().mainKey(csn);
        JSONObject json = new JSONObject();
        json.put("MK", Keys.toHex(Keys.encrypt(Keys.NEWLAND_MAIN_KEY, main)));
        json.put("CHKVALUE", Keys.toHex(Keys.checkValue(main)));
        return Reply.ok(json);
    }

    private static byte[] newKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }
}
