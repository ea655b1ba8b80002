/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment server behind the catalogue's businesses (the app's BusinessURL and sdpUrl,
 * {@link ServerStandIn#PAYMENT}; FIND_ORDER on MPI) and the card payments of sweep types 4 to 7 on
 * the app server:
 * <ul>
 * <li>Other apps' orders ({@link AppOrder}): an app (the phone top-up app, 201) places an order
 * for an operator; the operator pays it in PayConfirmActivity: FIND_ORDER, HZF_TRANS (sweep 4),
 * then the MPI steps of every card payment (Payments: VALID_PAY, LOCK_USER, TRANS_RESVALID pays
 * it, TRADE_STATE). Each is an order of the app server's book (Orders.Book) with the app's
 * details kept here: it is paid at most once, can expire (TIMEOUT) or be closed by the app.</li>
 * <li>Credit-card repayments (CREDITCARD_REPAY, sweep 5) and water / electricity bills
 * (WATER_BILL_PAY, sweeps 6 and 7): the bank message for the card; the app then records the
 * outcome with TRADING_RECORD, which pays the bill or saves the repaid card.</li>
 * <li>The trade history (SELECT_ORDER: the orders and trades of a USER_ID, paged) and the saved
 * repayment cards (SELECT_INDIVIDUATION, DELETE_INDIVIDUATION), answered as the payment server
 * does: ACTION_INFO ciphered under its own keys ({@link #seal}).</li>
 * <li>Bills: the bill app queries an account and hands the app the answer's serviceInfo record
 * ({@link Book#billXml}).</li>
 * </ul>
 * Seeded from /standin/server/mall.json when first used (State.mall()).
 */
public final class Mall {

    /** Class-path name of the seed. */
    public static final String SEED = "/standin/server/mall.json";
    /** Key of SELECT_ORDER's answer (the app's TradeHistoryList). */
    public static final String ORDER_KEY = "YOUR_SECURITY_KEY";
    /** Key of SELECT_INDIVIDUATION's answer (the app's CreditRepaymentActivity). */
    public static final String CARD_KEY = "YOUR_DECODE_KEY";

    /** 收款卡号有误 */
    public static final String BAD_RECEIVE_CARD = "400001";
    /** 账单不存在 / 无欠费 */
    public static final String NO_BILL = "400002";
    /** 缴费金额不足 */
    public static final String AMOUNT_TOO_SMALL = "400003";
    /** 订单已关闭 */
    public static final String ORDER_CLOSED = "400004";
    /** 订单已超时 */
    public static final String ORDER_EXPIRED = "400005";
    /** 记录不存在 */
    public static final String NO_RECORD = "400006";
    /** 账单已变更（查询流水号不是最近一次的） */
    public static final String BILL_CHANGED = "400007";

    /** An empty field of a saved card, as the payment server fills it (the app shows it blank). */
    static final String EMPTY = "数据为空";

    private Mall() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("HZF_TRANS", Mall::orderPay)
                .op("CREDITCARD_REPAY", Mall::repay)
                .op("WATER_BILL_PAY", Mall::billPay);
        server.json(ServerStandIn.MPI)
                .op("FIND_ORDER", Mall::findOrder);
        server.json(ServerStandIn.PAYMENT)
                .op("SELECT_ORDER", Mall::history)
                .op("SELECT_INDIVIDUATION", Mall::savedCards)
                .op("DELETE_INDIVIDUATION", Mall::deleteCard)
                .op("TRADING_RECORD", Mall::record);
    }

    // ---------------------------------------------------------------- the book's entries

    /** An app behind the catalogue's businesses, as a payee. */
    public static final class App {
        final String appId;
        final String name;
        final String merchantId;
        final String merchantName;
        final String terminalId;
        final String spId;
        final String sysProvide;

        App(JSONObject a) throws JSONException {
            appId = a.getString("APP_ID");
            name = a.getString("NAME");
            merchantId = a.getString("MERCHANT_ID");
            merchantName = a.getString("MERCHANT_NAME");
            terminalId = a.getString("TERMINAL_ID");
            spId = a.getString("SP_ID");
            sysProvide = a.getString("SYS_PROVIDE");
        }
    }

    /** One line of the trade history (an app's order or a trade). */
    interface Entry {
        String userId();

        String createTime();

        JSONObject json(long now) throws JSONException;

        /** STATUS of the trade history: 0 / 1 to pay, 2 paid, 3 closed, 4 expired, 5 failed. */
        String status(long now);
    }

    /** An order another app placed for an operator; the operator pays it in the app (sweep 4). */
    public static final class AppOrder implements Entry {
        private final Order order;
        private final App app;
        private final String mallOrderId;
        private final String productName;
        private final List<String> dataList;
        /** When it expires (ms since the epoch), 0 for never. */
        private long deadline;
        private boolean closed;

        AppOrder(Order order, App app, String mallOrderId, String productName, List<String> dataList, long deadline) {
            this.order = order;
            this.app = app;
            this.mallOrderId = mallOrderId;
            this.productName = productName;
            this.dataList = dataList;
            this.deadline = deadline;
        }

        /** The app server's order it is paid as (ORDER_ID, PAY_ORDER_ID, status, payment). */
        public Order order() {
            return order;
        }

        /** The app's own order number (MALL_ORDER_ID; ORDER_ID of the trade history). */
        public String mallOrderId() {
            return mallOrderId;
        }

        public String payOrderId() {
            return order.payOrderId();
        }

        public String appId() {
            return app.appId;
        }

        @Override
        public String userId() {
            return order.operator().userId();
        }

        @Override
        public String createTime() {
            return order.createTime();
        }

        public synchronized boolean closed() {
            return closed;
        }

        public synchronized boolean expired(long now) {
            return deadline != 0 && now >= deadline && order.status() == Order.Status.CREATED;
        }

        /** ms left to pay (TIMEOUT): 0 when expired, -1 without a time limit. */
        synchronized long timeLeft(long now) {
            return deadline == 0 ? -1 : Math.max(0, deadline - now);
        }

        @Override
        public synchronized String status(long now) {
            if (order.status() != Order.Status.CREATED) {
                return "2";
            }
            if (closed) {
                return "3";
            }
            if (expired(now)) {
                return "4";
            }
            String told = order.tradeState();
            return told.isEmpty() || "00".equals(told) ? "0" : "1";
        }

        @Override
        public JSONObject json(long now) throws JSONException {
            String status = status(now);
            Payment payment = order.payment();
            JSONArray data = new JSONArray();
            for (String line : dataList) {
                data.put(line);
            }
            data.put("订单号：" + mallOrderId);
            data.put("下单时间：" + Mall.time(order.createTime()));
            if (payment != null) {
                data.put("付款卡号：" + payment.maskedPan());
                data.put("支付时间：" + Mall.time(payment.time()));
            }
            return new JSONObject().put("PRODUCT_NAME", productName)
                    .put("AMOUNT", String.valueOf(order.amount()))
                    .put("CREATE_DATE", order.createTime())
                    .put("PAY_DATE", payment == null ? "" : payment.time())
                    .put("ORDER_ID", mallOrderId)
                    .put("STATUS", status)
                    .put("STATUS_NAME", statusName(status))
                    .put("PAY_ORDER_ID", order.payOrderId())
                    .put("APP_ID", app.appId)
                    .put("DATA_LIST", data);
        }

        @Override
        public String toString() {
            return "AppOrder{" + mallOrderId + " " + productName + " " + order.amount() + " pay " + order.payOrderId()
                    + " " + statusName(status(System.currentTimeMillis())) + "}";
        }
    }

    /** A repayment or a bill paid by card, as the app recorded it (TRADING_RECORD). */
    public static final class Trade implements Entry {
        final String userId;
        final App app;
        final String time;
        final long amount;
        final String receiveAccount;
        final String receiveName;
        final String fromAccount;
        final String serial;
        final boolean ok;

        Trade(String userId, App app, String time, long amount, String receiveAccount, String receiveName,
                String fromAccount, String serial, boolean ok) {
            this.userId = userId;
            this.app = app;
            this.time = time;
            this.amount = amount;
            this.receiveAccount = receiveAccount;
            this.receiveName = receiveName;
            this.fromAccount = fromAccount;
            this.serial = serial;
            this.ok = ok;
        }

        @Override
        public String userId() {
            return userId;
        }

        @Override
        public String createTime() {
            return time;
        }

        @Override
        public String status(long now) {
            return ok ? "2" : "5";
        }

        @Override
        public JSONObject json(long now) throws JSONException {
            JSONArray data = new JSONArray();
            if ("103".equals(app.appId)) {
                data.put("还款卡号：" + receiveAccount);
                data.put("还款金额：" + yuan(amount) + "元");
            } else {
                data.put("缴费户号：" + receiveAccount);
                data.put("户名：" + receiveName);
                data.put("支付金额：" + yuan(amount) + "元");
            }
            data.put("付款卡号：" + fromAccount);
            data.put("银联流水号：" + serial);
            data.put("交易时间：" + Mall.time(time));
            return new JSONObject().put("PRODUCT_NAME", app.name)
                    .put("AMOUNT", String.valueOf(amount))
                    .put("CREATE_DATE", time)
                    .put("PAY_DATE", ok ? time : "")
                    .put("ORDER_ID", serial)
                    .put("STATUS", status(now))
                    .put("STATUS_NAME", statusName(status(now)))
                    .put("PAY_ORDER_ID", serial)
                    .put("APP_ID", app.appId)
                    .put("DATA_LIST", data);
        }

        @Override
        public String toString() {
            return "Trade{" + app.name + " " + amount + " to " + receiveAccount + " from " + fromAccount + ", serial "
                    + serial + (ok ? "" : " failed") + "}";
        }
    }

    /** A repayment card saved for an operator (RULE {accountName, accountNum}). */
    public static final class SavedCard {
        final String id;
        final String userId;
        final String accountName;
        final String accountNum;

        SavedCard(String id, String userId, String accountName, String accountNum) {
            this.id = id;
            this.userId = userId;
            this.accountName = accountName;
            this.accountNum = accountNum;
        }

        public String id() {
            return id;
        }

        public String accountNum() {
            return accountNum;
        }

        @Override
        public String toString() {
            return "card " + id + " " + accountNum + " (" + accountName + ")";
        }
    }

    /** One month owed: water TOTAL, GARBAGE, LATE (fen); electricity DUE, LATE (fen), NOTE. */
    static final class Month {
        final String month;
        final long amount;
        final long garbage;
        final long late;
        final String note;

        Month(String month, long amount, long garbage, long late, String note) {
            this.month = month;
            this.amount = amount;
            this.garbage = garbage;
            this.late = late;
            this.note = note;
        }
    }

    /** A water or electricity account and the months it owes. */
    public static final class Bill {
        final boolean water;
        final String payId;
        final String name;
        final String address;
        final List<Month> months = new ArrayList<Month>();
        /** The serial of the last query (the serviceInfo handed to the app), "" before one. */
        String serial = "";
        long paid;

        Bill(boolean water, String payId, String name, String address) {
            this.water = water;
            this.payId = payId;
            this.name = name;
            this.address = address;
        }

        public String payId() {
            return payId;
        }

        public boolean water() {
            return water;
        }

        /** Fen owed. */
        public synchronized long owed() {
            long sum = 0;
            for (Month m : months) {
                sum += m.amount;
            }
            return sum;
        }

        /** Fen paid so far. */
        public synchronized long paid() {
            return paid;
        }

        /**
         * The serviceInfo record of a query: HBRS, mark A (owed), owed fen (12), type, PAY_ID
         * [27,37), filler, serial [78,88), owed yuan [88,103), name [103,163), address, "BI",
         * WTR|PWR, the number of months (2) and one entry per month (water 36: yyyyMM, total,
         * garbage, late fee in fen, 10 wide each; electricity 77: yyyyMM, late fee and amount due in
         * yuan, 13 wide each, note 45), "#".
         */
        synchronized String serviceInfo(String serial) {
            StringBuilder sb = new StringBuilder("HBRS").append('A').append(String.format("%012d", owed()))
                    .append(pad((water ? "03" : "04") + "030301", 10)).append(payId)
                    .append(pad("", 41)).append(serial)
                    .append(String.format("%15s", yuan(owed()))).append(pad(name, 60))
                    .append(address).append("BI").append(water ? "WTR" : "PWR")
                    .append(String.format("%02d", months.size()));
            for (Month m : months) {
                if (water) {
                    sb.append(m.month).append(String.format("%10d%10d%10d", m.amount, m.garbage, m.late));
                } else {
                    sb.append(m.month).append(String.format("%13s%13s", yuan(m.late), yuan(m.amount)))
                            .append(pad(m.note, 45));
                }
            }
            return sb.append('#').toString();
        }

        @Override
        public synchronized String toString() {
            return (water ? "water " : "electricity ") + payId + " " + name + ", owes " + owed() + " fen over "
                    + months.size() + " months, paid " + paid;
        }
    }

    // ---------------------------------------------------------------- the book

    /** The payment server's data: apps, their orders, trades, saved cards, bills. */
    public static final class Book {
        private final Map<String, App> apps = new LinkedHashMap<String, App>();
        private final List<AppOrder> orders = new ArrayList<AppOrder>();
        private final List<Trade> trades = new ArrayList<Trade>();
        private final List<SavedCard> cards = new ArrayList<SavedCard>();
        private final Map<String, Bill> bills = new LinkedHashMap<String, Bill>();
        private Orders.Book appServer;
        private long sequence;
        private boolean seeded;

        /** Seeds once (the orders need the operators of the state); returns this. */
        Book seeded(State state) {
            synchronized (state) {
                synchronized (this) {
                    if (!seeded) {
                        seed(state);
                    }
                    return this;
                }
            }
        }

        private void seed(State state) {
            seeded = true;
            appServer = state.orders();
            try {
                JSONObject seed = State.resource(SEED);
                JSONArray list = seed.getJSONArray("apps");
                for (int i = 0; i < list.length(); i++) {
                    App app = new App(list.getJSONObject(i));
                    apps.put(app.appId, app);
                }
                list = seed.getJSONArray("orders");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    AppOrder order = placeOrder(operator(state, o.getString("ACOUNT_CODE")), o.getString("APP_ID"),
                            o.getString("PHONE"), o.getString("FACE"), Long.parseLong(o.getString("AMOUNT")),
                            o.getInt("MINUTES"));
                    if (o.optBoolean("EXPIRED")) {
                        order.deadline = System.currentTimeMillis() - 1;
                    }
                    order.closed = o.optBoolean("CLOSED");
                }
                list = seed.getJSONArray("trades");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    trades.add(new Trade(operator(state, t.getString("ACOUNT_CODE")).userId(), app(t.getString("APP_ID")),
                            t.getString("TIME"), Long.parseLong(t.getString("AMOUNT")), t.getString("RECEIVE_ACCOUNT"),
                            t.getString("RECEIVE_NAME"), t.getString("FROM_ACCOUNT"), t.getString("SERIAL"),
                            t.getBoolean("OK")));
                }
                list = seed.getJSONArray("cards");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    saveCard(operator(state, c.getString("ACOUNT_CODE")).userId(), c.getString("accountName"),
                            c.getString("accountNum"));
                }
                list = seed.getJSONArray("bills");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject b = list.getJSONObject(i);
                    Bill bill = new Bill("water".equals(b.getString("TYPE")), b.getString("PAY_ID"), b.getString("NAME"),
                            b.getString("ADDRESS"));
                    JSONArray months = b.getJSONArray("MONTHS");
                    for (int j = 0; j < months.length(); j++) {
                        JSONObject m = months.getJSONObject(j);
                        bill.months.add(new Month(m.getString("MONTH"),
                                Long.parseLong(m.getString(bill.water ? "TOTAL" : "DUE")),
                                Long.parseLong(m.optString("GARBAGE", "0")), Long.parseLong(m.getString("LATE")),
                                m.optString("NOTE", "")));
                    }
                    bills.put(bill.payId, bill);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("bad " + SEED + ": " + e.getMessage(), e);
            }
        }

        private static Operator operator(State state, String account) {
            Operator operator = state.operator(account);
            if (operator == null) {
                throw new IllegalStateException(SEED + ": no operator " + account);
            }
            return operator;
        }

        synchronized App app(String appId) {
            App app = apps.get(appId);
            if (app == null) {
                throw new IllegalArgumentException("no app " + appId);
            }
            return app;
        }

        /**
         * The phone top-up app (or another app) places an order for the operator: a top-up of phone
         * by face yuan for amount fen, to pay within minutes (0: no time limit).
         */
        public synchronized AppOrder placeOrder(Operator operator, String appId, String phone, String face, long amount,
                int minutes) {
            App app = app(appId);
            Order order = appServer.create(operator, amount, "0");
            String mallOrderId = appId + order.orderId();
            List<String> data = Arrays.asList("充值号码：" + phone, "充值面额：" + face + "元", "支付金额：" + yuan(amount) + "元");
            AppOrder o = new AppOrder(order, app, mallOrderId, app.name + face + "元", data,
                    minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60000L);
            orders.add(o);
            return o;
        }

        /** The order with this PAY_ORDER_ID, or null. */
        public synchronized AppOrder order(String payOrderId) {
            for (AppOrder o : orders) {
                if (o.payOrderId().equals(payOrderId)) {
                    return o;
                }
            }
            return null;
        }

        /** Every app order, oldest first. */
        public synchronized List<AppOrder> orders() {
            return new ArrayList<AppOrder>(orders);
        }

        /** The app closes its order (STATUS 3). */
        public synchronized void close(AppOrder order) {
            order.closed = true;
        }

        /** The order's time to pay runs out now. */
        public synchronized void expire(AppOrder order) {
            order.deadline = System.currentTimeMillis() - 1;
        }

        /** Every trade recorded, oldest first. */
        public synchronized List<Trade> trades() {
            return new ArrayList<Trade>(trades);
        }

        /** The trade history of a user, newest first (by creation time). */
        synchronized List<Entry> history(String userId) {
            List<Entry> list = new ArrayList<Entry>();
            for (AppOrder o : orders) {
                if (o.userId().equals(userId)) {
                    list.add(o);
                }
            }
            for (Trade t : trades) {
                if (t.userId.equals(userId)) {
                    list.add(t);
                }
            }
            Collections.reverse(list);
            list.sort((a, b) -> b.createTime().compareTo(a.createTime()));
            return list;
        }

        /** Saves a repayment card for the user (an empty name is stored as the server's placeholder). */
        public synchronized SavedCard saveCard(String userId, String accountName, String accountNum) {
            SavedCard card = new SavedCard(String.valueOf(++sequence), userId,
                    accountName.isEmpty() ? EMPTY : accountName, accountNum);
            cards.add(card);
            return card;
        }

        /** The cards saved for the user, oldest first. */
        public synchronized List<SavedCard> cards(String userId) {
            List<SavedCard> list = new ArrayList<SavedCard>();
            for (SavedCard c : cards) {
                if (c.userId.equals(userId)) {
                    list.add(c);
                }
            }
            return list;
        }

        synchronized boolean deleteCard(String id) {
            return cards.removeIf(c -> c.id.equals(id));
        }

        /** The bill of this PAY_ID, or null. */
        public synchronized Bill bill(String payId) {
            return bills.get(payId);
        }

        public synchronized List<Bill> bills() {
            return new ArrayList<Bill>(bills.values());
        }

        /** A new account owing what the first seeded account of that kind owes (water or not). */
        public synchronized Bill newBill(boolean water) {
            for (Bill b : bills.values()) {
                if (b.water == water) {
                    Bill copy = new Bill(water, String.format("%s%09d", water ? "1" : "2", 300000000 + ++sequence),
                            b.name, b.address);
                    copy.months.addAll(b.months);
                    bills.put(copy.payId, copy);
                    return copy;
                }
            }
            throw new IllegalStateException("no seeded " + (water ? "water" : "electricity") + " account");
        }

        /**
         * The bill app's query of an account: the answer it hands to the app (the xml extra), with
         * a new query serial. Null when the account is unknown or owes nothing.
         */
        public synchronized String billXml(String payId) {
            Bill bill = bills.get(payId);
            if (bill == null || bill.owed() == 0) {
                return null;
            }
            bill.serial = String.format("%010d", 7000000000L + ++sequence);
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upbp><payId>" + payId + "</payId><serviceInfo>"
                    + bill.serviceInfo(bill.serial) + "</serviceInfo></upbp>";
        }

        synchronized long nextSequence() {
            return ++sequence;
        }

        synchronized void add(Trade trade) {
            trades.add(trade);
        }
    }

    // ---------------------------------------------------------------- MPI: the order of another app

    /**
     * FIND_ORDER {ORDER_ID (PAY_ORDER_ID), CSN} → {STATUS (0 / 1 to pay, 3 closed, 99 being paid, 2
     * paid), TIMEOUT (ms left; 0 expired), SP_ID, AMOUNT, MERCHANT_NAME, MERCHANT_ID, TERMINAL_ID,
     * ORDER_ID, TRANS_TYPE, CURRENCY, MALL_ORDER_ID, MERCHANT_COUNTRY, SYS_PROVIDE}; 300003 unknown.
     */
    static Reply findOrder(Call call) throws JSONException {
        AppOrder o = call.state().mall().order(call.str("ORDER_ID"));
        if (o == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        long now = System.currentTimeMillis();
        String status = o.status(now);
        if ("4".equals(status)) {
            status = "0";
        } else if (o.order().locked() && o.order().status() == Order.Status.CREATED) {
            status = "99";
        }
        JSONObject json = new JSONObject().put("STATUS", status);
        long left = o.timeLeft(now);
        if (left >= 0) {
            json.put("TIMEOUT", String.valueOf(left));
        }
        App app = o.app;
        return Reply.ok(json.put("SP_ID", app.spId).put("AMOUNT", String.valueOf(o.order().amount()))
                .put("MERCHANT_NAME", app.merchantName).put("MERCHANT_ID", app.merchantId)
                .put("TERMINAL_ID", app.terminalId).put("ORDER_ID", o.payOrderId()).put("TRANS_TYPE", "01")
                .put("CURRENCY", "156").put("MALL_ORDER_ID", o.mallOrderId()).put("MERCHANT_COUNTRY", "156")
                .put("SYS_PROVIDE", app.sysProvide));
    }

    // ---------------------------------------------------------------- the card payments (app server)

    /**
     * HZF_TRANS {TRANSMONEY, OPERATER_ID, ACOUNT_CODE, MER_ID, RANDOMCODE, PAY_ORDER_ID, reader data,
     * MERCHANTNAME, MERCHANTCODE, TERMINALID, SYSPROVIDE} → the bank message of the order's purchase
     * (as Payments.pay); 300003 unknown order, 400004 closed, 400005 expired, 300005 paid, 300006
     * amount not the order's.
     */
    static Reply orderPay(Call call) throws Exception {
        AppOrder o = call.state().mall().order(call.str("PAY_ORDER_ID"));
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (o == null || operator == null || !o.order().operator().merId().equals(call.str("MER_ID"))
                || !o.app.merchantId.equals(call.str("MERCHANTCODE"))) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (o.order().status() != Order.Status.CREATED) {
            return Reply.fail(Orders.ALREADY_PAID, "该订单已支付，请勿重复支付");
        }
        if (o.closed()) {
            return Reply.fail(ORDER_CLOSED, "订单已关闭");
        }
        if (o.expired(System.currentTimeMillis())) {
            return Reply.fail(ORDER_EXPIRED, "订单已超时");
        }
        if (!String.valueOf(o.order().amount()).equals(call.str("TRANSMONEY"))) {
            return Reply.fail(Orders.BAD_AMOUNT, "交易金额与订单金额不符");
        }
        CardData card = card(call);
        if (card == null) {
            return Reply.fail(Payments.BAD_CARD_DATA, "读卡数据有误，请重新刷卡");
        }
        String terminal = terminal(call);
        String submitTime = Orders.now();
        String xml = Bank.purchase(o.app.merchantId, terminal, o.order().orderId(), o.order().amount(), card, submitTime);
        call.state().payments().keep(new Payments.Reversal(terminal, o.order(), card.masked(), submitTime,
                Bank.reversal(xml)));
        return purchase(operator, card, terminal, o.order().amount(), submitTime, xml);
    }

    /**
     * CREDITCARD_REPAY {TRANSMONEY, OPERATER_ID, ACOUNT_CODE, MER_ID, RANDOMCODE, reader data,
     * RECEIVECARD} → the bank message of the repayment; 100018 unknown operator, 400001 receiving
     * card not 13 to 19 digits.
     */
    static Reply repay(Call call) throws Exception {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null || !operator.merId().equals(call.str("MER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "操作员不存在");
        }
        if (!call.str("RECEIVECARD").matches("\\d{13,19}")) {
            return Reply.fail(BAD_RECEIVE_CARD, "还款卡号有误");
        }
        return serviceTrade(call, operator, call.state().mall().app("103"), "CR");
    }

    /**
     * WATER_BILL_PAY {TRANSMONEY, …, reader data, SERVICEINFO (HBSP + type + 030301 + PAY_ID … +
     * query serial + "#"), ORDERID, MERCHANTID, MERCHANTNAME, TERMINAL, SPID, SECURITYCHIPTP} → the
     * bank message of the bill; 400002 no such bill or nothing owed, 400007 not the last query,
     * 400003 less than owed.
     */
    static Reply billPay(Call call) throws Exception {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null || !operator.merId().equals(call.str("MER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "操作员不存在");
        }
        Matcher m = Pattern.compile("HBSP(0[34])030301(\\d{10}) +KP\\1030301\\2 +52000000000000010(\\d{10})#")
                .matcher(call.str("SERVICEINFO"));
        Bill bill = m.matches() ? call.state().mall().bill(m.group(2)) : null;
        if (bill == null || bill.water != "03".equals(m.group(1)) || bill.owed() == 0) {
            return Reply.fail(NO_BILL, "账单不存在或无欠费");
        }
        if (!bill.serial.equals(m.group(3))) {
            return Reply.fail(BILL_CHANGED, "账单已变更，请重新查询");
        }
        if (!call.str("TRANSMONEY").matches("\\d{1,12}") || Long.parseLong(call.str("TRANSMONEY")) < bill.owed()) {
            return Reply.fail(AMOUNT_TOO_SMALL, "缴费金额不足");
        }
        return serviceTrade(call, operator, call.state().mall().app(bill.water ? "202" : "203"), "SD");
    }

    /** The bank message of a repayment or bill, paid to the service's merchant. */
    private static Reply serviceTrade(Call call, Operator operator, App app, String prefix) throws Exception {
        String money = call.str("TRANSMONEY");
        if (!money.matches("\\d{1,12}") || Long.parseLong(money) == 0) {
            return Reply.fail(Orders.BAD_AMOUNT, "金额有误");
        }
        CardData card = card(call);
        if (card == null) {
            return Reply.fail(Payments.BAD_CARD_DATA, "读卡数据有误，请重新刷卡");
        }
        String terminal = terminal(call);
        String submitTime = Orders.now();
        long amount = Long.parseLong(money);
        String id = prefix + String.format("%011d", call.state().mall().nextSequence());
        return purchase(operator, card, terminal, amount, submitTime,
                Bank.purchase(app.merchantId, terminal, id, amount, card, submitTime));
    }

    private static Reply purchase(Operator operator, CardData card, String terminal, long amount, String submitTime,
            String xml) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("PRINT_FLAG", Orders.PRINT_FLAG);
        json.put("PRINT_TYPE", Payments.printType(operator));
        json.put("MAINCARDACCOUNT", card.masked());
        json.put("BILLAMOUNT", String.valueOf(amount));
        json.put("CSN", terminal);
        json.put("SUBMITTIME", submitTime);
        json.put("TRANSXML", xml);
        return Reply.ok(json);
    }

    /**
     * The card of the reader data: Itron swipe (TRADEDATA), Newland (a reader checked in as PN: a
     * swipe's data starts with track 2's tag 02, a chip's with its tag-55 TLVs) or the audio reader (MDATA).
     */
    private static CardData card(Call call) {
        Supplier<CardData> reader;
        if (call.str("TRADEDATA").length() > 0) {
            reader = () -> CardData.itronSwipe(call.str("MAINCARDACCOUNT"), call.str("TRADEDATA"), call.str("PERSONIDDATA"));
        } else if (call.state().terminals().keys(call.top("PN")) != null) {
            reader = () -> CardData.newland(call.str("MDATA"), !call.str("MDATA").startsWith("02"),
                    call.state().terminals().keys(call.top("PN")));
        } else {
            reader = () -> CardData.audio(call.str("MDATA"));
        }
        try {
            return reader.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The reader: its PSAM number (Itron) or SN (audio reader) in PSAMNO, a Newland reader's CSN in PN. */
    private static String terminal(Call call) {
        return call.str("TRADEDATA").isEmpty() && call.state().terminals().keys(call.top("PN")) != null
                ? call.top("PN") : call.top("PSAMNO");
    }

    // ---------------------------------------------------------------- payment server

    /**
     * TRADING_RECORD {RECEIVE_ACCOUNT, RECEIVE_NAME, NOTE, APP_ID 103 / 202 / 203, USER_ID,
     * THIRD_ORDER_ID (the bank's serial), FROM_ACCOUNT, FROM_NAME, CHECK_ERR_CODE, STATUS 88 ok / 2,
     * AMOUNT} → kept in the user's trade history (once per serial); a repayment saves the card, a
     * bill is paid.
     */
    static Reply record(Call call) {
        Book book = call.state().mall();
        String appId = call.need("APP_ID");
        if (!Arrays.asList("103", "202", "203").contains(appId)) {
            return Reply.fail(Reply.BAD_REQUEST, "APP_ID有误：" + appId);
        }
        String userId = call.need("USER_ID");
        String serial = call.need("THIRD_ORDER_ID");
        for (Trade t : book.trades()) {
            if (t.serial.equals(serial) && t.app.appId.equals(appId)) {
                return Reply.ok();
            }
        }
        boolean ok = "88".equals(call.str("STATUS"));
        long amount = call.str("AMOUNT").matches("\\d{1,12}") ? Long.parseLong(call.str("AMOUNT")) : 0;
        String receive = call.str("RECEIVE_ACCOUNT");
        book.add(new Trade(userId, book.app(appId), Orders.now(), amount, receive, call.str("RECEIVE_NAME"),
                call.str("FROM_ACCOUNT"), serial, ok));
        if (ok && "103".equals(appId)) {
            boolean saved = false;
            for (SavedCard c : book.cards(userId)) {
                saved |= c.accountNum.equals(receive);
            }
            if (!saved) {
                book.saveCard(userId, call.str("RECEIVE_NAME"), receive);
            }
        } else if (ok) {
            Bill bill = book.bill(receive);
            if (bill != null) {
                synchronized (bill) {
                    bill.paid += amount;
                    bill.months.clear();
                    bill.serial = "";
                }
            }
        }
        return Reply.ok();
    }

    /**
     * SELECT_ORDER {USER_ID, STATUS "0" all / "1" to pay / "2" ended, PAGENUM, PAGESIZE} →
     * ACTION_INFO sealed under {@link #ORDER_KEY}: {TOTAL, ORDERS [{PRODUCT_NAME, AMOUNT, CREATE_DATE,
     * PAY_DATE, ORDER_ID, STATUS, STATUS_NAME, PAY_ORDER_ID, APP_ID, DATA_LIST ["key：value"]}]}.
     */
    static Reply history(Call call) throws Exception {
        String filter = call.str("STATUS");
        int page = Math.max(1, parse(call.str("PAGENUM"), 1));
        int size = Math.max(1, parse(call.str("PAGESIZE"), 10));
        List<Entry> history = call.state().mall().history(call.need("USER_ID"));
        long now = System.currentTimeMillis();
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : history) {
            String s = e.status(now);
            boolean toPay = "0".equals(s) || "1".equals(s);
            if ("1".equals(filter) ? toPay : "2".equals(filter) ? !toPay : true) {
                list.add(e);
            }
        }
        JSONArray orders = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            orders.put(list.get(i).json(now));
        }
        return Reply.okText(seal(ORDER_KEY, new JSONObject().put("TOTAL", String.valueOf(list.size()))
                .put("ORDERS", orders).toString()));
    }

    /**
     * SELECT_INDIVIDUATION {USER_ID, APP_ID "103"} → ACTION_INFO sealed under {@link #CARD_KEY}: [{ID,
     * RULE: "{accountName, accountNum}"}].
     */
    static Reply savedCards(Call call) throws Exception {
        JSONArray list = new JSONArray();
        if ("103".equals(call.str("APP_ID"))) {
            for (SavedCard c : call.state().mall().cards(call.need("USER_ID"))) {
                list.put(new JSONObject().put("ID", c.id).put("RULE", new JSONObject()
                        .put("accountName", c.accountName).put("accountNum", c.accountNum).toString()));
            }
        }
        return Reply.okText(seal(CARD_KEY, list.toString()));
    }

    /** DELETE_INDIVIDUATION {ID} → the saved card is gone; 400006 no such card. */
    static Reply deleteCard(Call call) {
        if (!call.state().mall().deleteCard(call.need("ID"))) {
            return Reply.fail(NO_RECORD, "记录不存在");
        }
        return Reply.ok();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The payment server's ciphering of its answers, which the app's SecurityUtil.decode reads
     * back: 3DES (DESede/ECB/PKCS5Padding) under the MD5 of the key text (16 bytes as K1K2K1),
     * UTF-8 text, standard Base64.
     */
    public static String seal(String key, String text) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] k24 = new byte[24];
        System.arraycopy(md5, 0, k24, 0, 16);
        System.arraycopy(md5, 0, k24, 16, 8);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String statusName(String status) {
        switch (status) {
            case "0":
                return "待付款";
            case "1":
                return "待付款（支付未完成）";
            case "2":
                return "交易成功";
            case "3":
                return "已关闭";
            case "4":
                return "已超时";
            default:
                return "交易失败";
        }
    }

    /** Fen → "12.34". */
    static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    /** yyyyMMddHHmmss → yyyy-MM-dd HH:mm:ss. */
    static String time(String t) {
        return t.length() < 14 ? t : t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " "
                + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14);
    }

    /** Pads (or cuts) to width characters. */
    static String pad(String s, int width) {
        return s.length() >= width ? s.substring(0, width) : String.format("%-" + width + "s", s);
    }

    private static int parse(String s, int otherwise) {
        return s.matches("\\d{1,6}") ? Integer.parseInt(s) : otherwise;
    }
}
