/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders of other apps (第三方订单) that a merchant's operator takes payment for in this app
 * (ConfirmActivity): PLUGIN_LOGININ checks the operator, the order and its amount, which the other
 * app sends ciphered with the request key (AMOUNT_CIPHER, sent as TAMOUNT: {@link Cipher#encode}
 * of the amount in fen); PLUGIN_ORDER_CREATE makes the app's order (Orders) for it, which the card
 * payment then pays. A third-party order has one app order and is paid at most once. The orders
 * live in {@link Book} (State.thirdPartyOrders()), seeded from /standin/server/third-orders.json.
 */
public final class ThirdPartyOrders {

    /** 密钥错误: TAMOUNT is not the amount ciphered with the shared key */
    public static final String KEY_ERROR = "000006";
    /** The order cannot be paid by this account (the app shows the tips) */
    public static final String REFUSED = "100023";

    /** Class-path name of the seed file. */
    public static final String SEED = "/standin/server/third-orders.json";

    private ThirdPartyOrders() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("PLUGIN_LOGININ", ThirdPartyOrders::check)
                .op("PLUGIN_ORDER_CREATE", ThirdPartyOrders::create);
    }

    // ---------------------------------------------------------------- the book

    /** A third-party order: its merchant and amount, and the app's order made for it. */
    public static final class ThirdOrder {
        private final String id;
        private final String merId;
        private final long amount;
        private Order order;

        ThirdOrder(String id, String merId, long amount) {
            this.id = id;
            this.merId = merId;
            this.amount = amount;
        }

        /** THIRD_ORDER_ID */
        public String id() {
            return id;
        }

        /** MER_ID of the merchant it is paid to. */
        public String merId() {
            return merId;
        }

        /** fen */
        public long amount() {
            return amount;
        }

        /** The app's order made for it (PLUGIN_ORDER_CREATE), null before. */
        public synchronized Order order() {
            return order;
        }

        /** Paid (or paid and undone): its app order is no longer payable. */
        public synchronized boolean paid() {
            return order != null && order.status() != Order.Status.CREATED;
        }

        /** What the other app passes as AMOUNT_CIPHER. */
        public String amountCipher() {
            try {
                return Cipher.encode(String.valueOf(amount));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized String toString() {
            return "ThirdOrder{" + id + " " + amount + " to " + merId + (order == null ? "" : " " + order) + "}";
        }
    }

    /** The third-party orders by THIRD_ORDER_ID. */
    public static final class Book {
        private final Map<String, ThirdOrder> orders = new LinkedHashMap<String, ThirdOrder>();
        private long sequence;

        /** The orders of the seed file. */
        static Book seeded() {
            try {
                JSONArray list = State.resource(SEED)
                        .getJSONArray("orders");
                Book book = new Book();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    book.put(new ThirdOrder(o.getString("THIRD_ORDER_ID"), o.getString("MER_ID"),
                            Long.parseLong(o.getString("TAMOUNT"))));
                }
                return book;
            } catch (JSONException e) {
                throw new IllegalStateException("bad " + SEED + ": " + e.getMessage(), e);
            }
        }

        private synchronized void put(ThirdOrder order) {
            orders.put(order.id(), order);
        }

        /** A new order of another app for the merchant: THIRD_ORDER_ID "TP" + a 10-digit number. */
        public synchronized ThirdOrder add(String merId, long amount) {
            String id;
            do {
                id = String.format("TP%010d", ++sequence);
            } while (orders.containsKey(id));
            ThirdOrder order = new ThirdOrder(id, merId, amount);
            orders.put(id, order);
            return order;
        }

        /** The order with this THIRD_ORDER_ID, or null. */
        public synchronized ThirdOrder order(String id) {
            return id == null ? null : orders.get(id);
        }

        /** Every order, in the order they were made. */
        public synchronized List<ThirdOrder> orders() {
            return new ArrayList<ThirdOrder>(orders.values());
        }
    }

    // ---------------------------------------------------------------- ops

    /**
     * PLUGIN_LOGININ {ACOUNT_CODE, THIRD_ORDER_ID, TAMOUNT (the amount ciphered)} → the operator's
     * profile (Accounts.profile) with THIRD_ORDER_ID and TAMOUNT (fen); 000006 when TAMOUNT does
     * not decipher to an amount, 100023 for an unknown account, an order unknown to the
     * operator's merchant, an amount not the order's, an order already paid.
     */
    static Reply check(Call call) throws JSONException {
        String amount;
        try {
            amount = Cipher.decode(call.str("TAMOUNT"));
        } catch (Exception e) {
            amount = "";
        }
        if (!amount.matches("\\d+")) {
            return Reply.fail(KEY_ERROR, "密钥错误");
        }
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null) {
            return Reply.fail(REFUSED, "该账户不存在，请确认手机号");
        }
        ThirdOrder order = call.state().thirdPartyOrders().order(call.str("THIRD_ORDER_ID"));
        if (order == null || !order.merId().equals(operator.merId())) {
            return Reply.fail(REFUSED, "订单不存在");
        }
        if (order.amount() != Long.parseLong(amount)) {
            return Reply.fail(REFUSED, "订单金额不符");
        }
        if (order.paid()) {
            return Reply.fail(REFUSED, "该订单已支付，请勿重复支付");
        }
        JSONObject json = Accounts.profile(call.state(), operator);
        json.put("THIRD_ORDER_ID", order.id());
        json.put("TAMOUNT", String.valueOf(order.amount()));
        return Reply.ok(json);
    }

    /**
     * PLUGIN_ORDER_CREATE {USER_ID, MER_ID, TAMOUNT fen, OPERATER_ID, ACOUNT_CODE, ACOUNT_NAME,
     * TRANSRECORDS [{THIRD_ORDER_ID, AMOUNT}], THIRD_ORDER_ID} → {ORDER_ID, PAY_ORDER_ID,
     * MERCHANT_CODE} of the app's card order for the third-party order (the one made before while
     * it is unpaid); 100018 when the account is not that operator of that merchant, 300003 an
     * order unknown to the merchant, 300006 an amount not the order's or not 1 to 999999999 fen,
     * 300005 already paid.
     */
    static Reply create(Call call) throws JSONException {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null || !operator.merId().equals(call.str("MER_ID"))
                || !operator.operatorId().equals(call.str("OPERATER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "操作员不存在");
        }
        ThirdOrder third = call.state().thirdPartyOrders().order(call.str("THIRD_ORDER_ID"));
        if (third == null || !third.merId().equals(operator.merId())) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (!String.valueOf(third.amount()).equals(call.str("TAMOUNT")) || third.amount() > 999999999L) {
            return Reply.fail(Orders.BAD_AMOUNT, "金额有误");
        }
        Order order;
        synchronized (third) {
            if (third.paid()) {
                return Reply.fail(Orders.ALREADY_PAID, "该订单已支付，请勿重复支付");
            }
            if (third.order == null) {
                third.order = call.state().orders().create(operator, third.amount(), "0");
            }
            order = third.order;
        }
        JSONObject json = new JSONObject();
        json.put("ORDER_ID", order.orderId());
        json.put("PAY_ORDER_ID", order.payOrderId());
        json.put("MERCHANT_CODE", call.state().merchant(operator.merId()).merchantCode());
        return Reply.ok(json);
    }
}
