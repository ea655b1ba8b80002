/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The servers' data, in memory: merchants, their outlets, their operators (with passwords and
 * last devices), seeded from /standin/server/seed.json, and the books of the other parts (orders,
 * payments, the bank …).
 *
 * Ops run one at a time with this object locked (see JsonServer); tests may read it at any time.
 */
public final class State {

    /** Class-path name of the seed file. */
    public static final String SEED = "/standin/server/seed.json";

    private final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
    private final Map<String, Net> nets = new LinkedHashMap<String, Net>();
    private final Map<String, Operator> operators = new LinkedHashMap<String, Operator>();
    /** Orders and their payments (Orders), pending reversals (Payments), the bank (Bank), Newland reader keys (Terminals). */
    private final Orders.Book orders = new Orders.Book();
    private final Payments.Book payments = new Payments.Book();
    private final Bank bank = Bank.seeded();
    private final Terminals terminals = new Terminals();
    /** The cert server's SMS codes and merchants' real-name details (MerchantCerts). */
    private final MerchantCerts.Book certs = new MerchantCerts.Book();
    /** The device orders merchants placed (DeviceOrders). */
    private final DeviceOrders.Book deviceOrders = new DeviceOrders.Book();
    /** Confirm stamps, undos and receipts texted of the records (Records). */
    private final Records.Book records = new Records.Book();
    /** Other apps' orders paid in the app (ThirdPartyOrders). */
    private final ThirdPartyOrders.Book thirdPartyOrders = ThirdPartyOrders.Book.seeded();
    /** The service catalogue (Catalogue); the payment server's app orders, trades, saved cards, bills (Mall). */
    private final Catalogue catalogue = Catalogue.seeded();
    private final Mall.Book mall = new Mall.Book();

    /** A fresh state from the seed file on the class path. */
    public static State seeded() {
        try {
            return fromJson(resource(SEED));
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + SEED + ": " + e.getMessage(), e);
        }
    }

    /** A JSON seed file on the class path (stubs/host/resources). */
    static JSONObject resource(String path) {
        try (InputStream in = State.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("not on the class path: " + path);
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * A state from seed JSON: {"merchants":[{MER_ID, MERCHANT_CODE, MERCHANT_NAME, MER_SHORT_NAME,
     * ACQUIRING_BANK, QD_ID_FLAG, "nets":[{NET_ID, NET_NAME, NET_DEVICE_TYPES,
     * TERMINAL_REMARK_FLAG}], "operators":[{ACOUNT_CODE, PASSWD, ACOUNT_NAME, ACOUNT_ROLE,
     * OPERATER_ID, USER_ID, NET_ID, DEAL_CANCEL_FLAG, "lastDevice":{DEVICE_TYPE_ID, CONNECT_TYPE,
     * BLUETOOTH_MAC} or absent}]}]}.
     */
    public static State fromJson(JSONObject seed) throws JSONException {
        State state = new State();
        JSONArray merchants = seed.getJSONArray("merchants");
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject m = merchants.getJSONObject(i);
            Merchant merchant = new Merchant(m.getString("MER_ID"), m.getString("MERCHANT_CODE"),
                    m.getString("MERCHANT_NAME"), m.getString("MER_SHORT_NAME"),
                    m.optString("ACQUIRING_BANK", ""), m.optString("QD_ID_FLAG", "0"));
            state.merchants.put(merchant.merId(), merchant);
            JSONArray nets = m.getJSONArray("nets");
            for (int j = 0; j < nets.length(); j++) {
                JSONObject n = nets.getJSONObject(j);
                Net net = new Net(n.getString("NET_ID"), n.getString("NET_NAME"), merchant.merId(),
                        n.optString("NET_DEVICE_TYPES", ""), n.optString("TERMINAL_REMARK_FLAG", "0"));
                state.nets.put(net.netId(), net);
            }
            JSONArray operators = m.getJSONArray("operators");
            for (int j = 0; j < operators.length(); j++) {
                JSONObject o = operators.getJSONObject(j);
                String netId = o.getString("NET_ID");
                Net net = state.nets.get(netId);
                if (net == null || !net.merId().equals(merchant.merId())) {
                    throw new JSONException("operator " + o.optString("ACOUNT_CODE")
                            + ": NET_ID " + netId + " is not an outlet of " + merchant.merId());
                }
                Operator operator = new Operator(o.getString("ACOUNT_CODE"), o.getString("PASSWD"),
                        o.getString("ACOUNT_NAME"), o.optString("ACOUNT_ROLE", "0"),
                        o.getString("OPERATER_ID"), o.getString("USER_ID"), merchant.merId(), netId,
                        o.optString("DEAL_CANCEL_FLAG", "0"), Device.fromJson(o.optJSONObject("lastDevice")));
                if (state.operators.put(operator.accountCode(), operator) != null) {
                    throw new JSONException("account " + operator.accountCode() + " seeded twice");
                }
            }
        }
        return state;
    }

    /** The cert server's book: SMS codes sent, merchants' real-name details and review (MerchantCerts). */
    public MerchantCerts.Book certs() {
        return certs;
    }

    /** The device orders merchants placed (DeviceOrders). */
    public DeviceOrders.Book deviceOrders() {
        return deviceOrders;
    }

    /** Confirm stamps, undos and receipts texted of the records (Records). */
    public Records.Book records() {
        return records;
    }

    /** Other apps' orders paid in the app (ThirdPartyOrders). */
    public ThirdPartyOrders.Book thirdPartyOrders() {
        return thirdPartyOrders;
    }

    /** The service catalogue (Catalogue). */
    public Catalogue catalogue() {
        return catalogue;
    }

    /** The payment server's app orders, trades, saved cards and bills (Mall), seeded on first use. */
    public Mall.Book mall() {
        return mall.seeded(this);
    }

    /** Adds a new merchant with its outlet and first operator (REGISTER_OPERATOR); they can log in at once. */
    public synchronized void addMerchant(Merchant merchant, Net net, Operator operator) {
        merchants.put(merchant.merId(), merchant);
        nets.put(net.netId(), net);
        operators.put(operator.accountCode(), operator);
    }

    /** The orders and their payments (Orders). */
    public Orders.Book orders() {
        return orders;
    }

    /** The reversals pending per reader (Payments). */
    public Payments.Book payments() {
        return payments;
    }

    /** The bank's card accounts (Bank). */
    public Bank bank() {
        return bank;
    }

    /** The Newland readers' keys (Terminals). */
    public Terminals terminals() {
        return terminals;
    }

    /** The operator with this ACOUNT_CODE, or null. */
    public synchronized Operator operator(String accountCode) {
        return accountCode == null ? null : operators.get(accountCode);
    }

    public synchronized Collection<Operator> operators() {
        return Collections.unmodifiableList(new ArrayList<Operator>(operators.values()));
    }

    /** The merchant with this MER_ID, or null. */
    public synchronized Merchant merchant(String merId) {
        return merId == null ? null : merchants.get(merId);
    }

    public synchronized Collection<Merchant> merchants() {
        return Collections.unmodifiableList(new ArrayList<Merchant>(merchants.values()));
    }

    /** The outlet with this NET_ID, or null. */
    public synchronized Net net(String netId) {
        return netId == null ? null : nets.get(netId);
    }

    public synchronized Collection<Net> nets() {
        return Collections.unmodifiableList(new ArrayList<Net>(nets.values()));
    }
}
