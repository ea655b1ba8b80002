/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Keys;

/**
 * The bank behind the bank gateway ({@link ServerStandIn#BANK}, the app's UPayURL): card accounts
 * seeded from /standin/server/bank.json, and the XML messages the app server builds (TRANSXML,
 * CANCELXML) and the app posts here raw.
 *
 * <pre>
 * &lt;upbp&gt;&lt;transType&gt;PURCHASE|BALANCE|REVERSAL&lt;/transType&gt;&lt;submitTime&gt;yyyyMMddHHmmss&lt;/submitTime&gt;
 * &lt;merchantCode/&gt;&lt;terminalId/&gt;&lt;orderId/&gt;&lt;amount&gt;fen&lt;/amount&gt;&lt;account&gt;PAN&lt;/account&gt;&lt;pin&gt;PIN block&lt;/pin&gt;
 * &lt;icData&gt;chip TLVs&lt;/icData&gt;&lt;mac/&gt;&lt;/upbp&gt;
 * </pre>
 * account and pin are ciphered under the zone keys the app server shares with the bank; mac is
 * {@link Keys#macEcb} under the shared MAC key over the text before {@code <mac>}. The answer
 * echoes transType, submitTime, orderId and amount and adds responseCode, transSerialNumber,
 * accountBalance (BALANCE, {@code <accountBalance currency="156">fen</accountBalance>}) and DCData
 * (chip: 910A + ARPC + ARC), MAC'd alike.
 *
 * The answer comes from the card: unknown card 14, its status (05, 54), wrong PIN 55, balance
 * below the amount 51, else 00 and the amount is taken off the balance. A purchase sent again
 * (same terminal, order and submitTime) gets the same answer and is not charged twice; a
 * reversal gives the amount of that purchase back once. A message that fails its MAC gets 96.
 */
public final class Bank {

    /** Class-path name of the card accounts. */
    public static final String CARDS = "/standin/server/bank.json";

    /** Zone keys the app server and the bank share: PIN blocks, card numbers, MACs. */
    static final byte[] ZONE_PIN_KEY = Keys.fromHex("3C5D7E9F0A1B2C3D4E5F60718293A4B5");
    static final byte[] ZONE_DATA_KEY = Keys.fromHex("5A4B3C2D1E0F98877665544332211000");
    static final byte[] MAC_KEY = Keys.fromHex("0123456789ABCDEFFEDCBA9876543210");

    private final Map<String, BankCard> cards = new LinkedHashMap<String, BankCard>();
    /** Purchases by terminal|order|submitTime. */
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private long serial;
    private boolean loseNextAnswer;

    private static final class Purchase {
        final String pan;
        final long amount;
        final String code;
        final String answer;
        boolean reversed;

        Purchase(String pan, long amount, String code, String answer) {
            this.pan = pan;
            this.amount = amount;
            this.code = code;
            this.answer = answer;
        }
    }

    static void install(ServerStandIn server) {
        server.raw(ServerStandIn.BANK).handler(Bank::gateway);
    }

    /** A bank with the card accounts of {@link #CARDS}. */
    static Bank seeded() {
        try {
            JSONArray list = State.resource(CARDS).getJSONArray("cards");
            Bank bank = new Bank();
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                bank.cards.put(c.getString("PAN"), new BankCard(c.getString("PAN"), c.getString("PIN"),
                        Long.parseLong(c.getString("BALANCE")), c.getString("STATUS")));
            }
            return bank;
        } catch (JSONException e) {
            throw new IllegalStateException("cannot read " + CARDS + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- accounts

    /** The account of this card number, or null. */
    public synchronized BankCard card(String pan) {
        return cards.get(pan);
    }

    public synchronized List<BankCard> cards() {
        return new ArrayList<BankCard>(cards.values());
    }

    /** Opens an account (or replaces one). */
    public synchronized BankCard open(String pan, String pin, long balance) {
        BankCard card = new BankCard(pan, pin, balance, "normal");
        cards.put(pan, card);
        return card;
    }

    /**
     * The next purchase is carried out (the card is charged) but its answer is lost on the way
     * back: the gateway answers HTTP 503. The app server then still waits for the outcome, so it
     * keeps a reversal pending for that reader (Payments).
     */
    public synchronized void loseNextAnswer() {
        loseNextAnswer = true;
    }

    // ---------------------------------------------------------------- messages the app server builds

    static String purchase(String merchantCode, String terminal, String orderId, long amount, CardData card,
            String submitTime) {
        return request("PURCHASE", submitTime, merchantCode, terminal, orderId, amount, card);
    }

    static String balance(String merchantCode, String terminal, CardData card, String submitTime) {
        return request("BALANCE", submitTime, merchantCode, terminal, "", 0, card);
    }

    /** The reversal (冲正) of a purchase message: the same purchase, no PIN or chip data. */
    static String reversal(String purchase) {
        return sign("<upbp>\n" + item("transType", "REVERSAL") + item("submitTime", value(purchase, "submitTime"))
                + item("merchantCode", value(purchase, "merchantCode")) + item("terminalId", value(purchase, "terminalId"))
                + item("orderId", value(purchase, "orderId")) + item("amount", value(purchase, "amount"))
                + item("account", value(purchase, "account")));
    }

    private static String request(String type, String submitTime, String merchantCode, String terminal,
            String orderId, long amount, CardData card) {
        String body = "<upbp>\n" + item("transType", type) + item("submitTime", submitTime)
                + item("merchantCode", merchantCode) + item("terminalId", terminal) + item("orderId", orderId)
                + item("amount", String.valueOf(amount))
                + item("account", Keys.toHex(Keys.encrypt(ZONE_DATA_KEY, Keys.padFF(Keys.packDigits(card.pan)))))
                + item("pin", Keys.toHex(Keys.encrypt(ZONE_PIN_KEY, card.pinBlock)));
        if (card.isIc()) {
            body += item("icData", card.icData);
        }
        return sign(body);
    }

    /** Whether the MAC of a bank message (request or answer) is right. */
    static boolean verify(String xml) {
        int at = xml == null ? -1 : xml.indexOf("<mac>");
        return at > 0 && mac(xml.substring(0, at)).equals(value(xml, "mac"));
    }

    /** The text of the first {@code <tag>} of a bank message, "" if none. */
    static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String item(String tag, String value) {
        return "<" + tag + ">" + value + "</" + tag + ">\n";
    }

    private static String sign(String body) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body;
        return head + item("mac", mac(head)) + "</upbp>";
    }

    private static String mac(String text) {
        return new String(Keys.macEcb(MAC_KEY, text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------- the gateway

    /** UPayURL: a bank message in, the bank's answer out (raw XML). */
    static RawServer.Response gateway(RawServer.Request request) {
        Bank bank = request.state().bank();
        String answer = bank.answer(request.text());
        synchronized (bank) {
            if (bank.loseNextAnswer && "PURCHASE".equals(value(answer, "transType"))) {
                bank.loseNextAnswer = false;
                return RawServer.Response.text(503, "bank gateway: no answer");
            }
        }
        return RawServer.Response.xml(answer);
    }

    synchronized String answer(String xml) {
        String type = value(xml, "transType");
        if (!verify(xml)) {
            return reply(xml, "96", "", "", "");
        }
        String key = value(xml, "terminalId") + "|" + value(xml, "orderId") + "|" + value(xml, "submitTime");
        if ("REVERSAL".equals(type)) {
            Purchase p = purchases.get(key);
            if (p != null && "00".equals(p.code) && !p.reversed) {
                p.reversed = true;
                cards.get(p.pan).add(p.amount);
            }
            return reply(xml, "00", p == null ? nextSerial() : value(p.answer, "transSerialNumber"), "", "");
        }
        if ("PURCHASE".equals(type) && purchases.containsKey(key)) {
            return purchases.get(key).answer;
        }
        String pan = unpack(Keys.decrypt(ZONE_DATA_KEY, Keys.fromHex(value(xml, "account"))));
        byte[] pin = Keys.decrypt(ZONE_PIN_KEY, Keys.fromHex(value(xml, "pin")));
        long amount = Long.parseLong(value(xml, "amount"));
        BankCard card = cards.get(pan);
        String code = decide(card, pan, pin, amount);
        String dcData = value(xml, "icData").isEmpty() ? "" : dcData(value(xml, "icData"), code);
        if ("BALANCE".equals(type)) {
            return reply(xml, code, nextSerial(), "00".equals(code) ? String.valueOf(card.balance()) : "", dcData);
        }
        if ("00".equals(code)) {
            card.add(-amount);
        }
        String answer = reply(xml, code, nextSerial(), "", dcData);
        purchases.put(key, new Purchase(pan, amount, code, answer));
        return answer;
    }

    /** 14 unknown card; the card's status code; 55 wrong PIN; 51 balance below the amount; 00. */
    private static String decide(BankCard card, String pan, byte[] pinBlock, long amount) {
        if (card == null) {
            return "14";
        }
        if (!"00".equals(card.statusCode())) {
            return card.statusCode();
        }
        if (!Arrays.equals(pinBlock, Keys.pinBlock(card.pin(), pan))) {
            return "55";
        }
        if (card.balance() < amount) {
            return "51";
        }
        return "00";
    }

    /** 910A + ARPC (the ARQC 9F26 XOR the ARC, under the card's key) + ARC (the code in ASCII). */
    private static String dcData(String icData, String code) {
        String arqc = Tlv.parse(icData).get("9F26");
        byte[] x = Keys.fromHex(arqc == null || arqc.length() != 16 ? "0000000000000000" : arqc);
        byte[] arc = code.getBytes(StandardCharsets.US_ASCII);
        x[0] ^= arc[0];
        x[1] ^= arc[1];
        return "910A" + Keys.toHex(Keys.encrypt(Keys.CARD_AC_KEY, x)) + Keys.toHex(arc);
    }

    private String reply(String request, String code, String serial, String balance, String dcData) {
        String body = "<upbp>\n" + item("transType", value(request, "transType")) + item("responseCode", code)
                + item("submitTime", value(request, "submitTime")) + item("orderId", value(request, "orderId"))
                + item("amount", value(request, "amount")) + item("transSerialNumber", serial);
        if (!balance.isEmpty()) {
            body += "<accountBalance currency=\"156\">" + balance + "</accountBalance>\n";
        }
        if (!dcData.isEmpty()) {
            body += item("DCData", dcData);
        }
        return sign(body);
    }

    private String nextSerial() {
        return String.format("%012d", ++serial);
    }

    private static String unpack(byte[] packed) {
        return Keys.toHex(packed).replaceAll("F+$", "");
    }
}
