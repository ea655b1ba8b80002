/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders on the app server: ORDER_CREATE, VIEW_ORDER, SEND_REMARK, and the cardholder's signature
 * upload ({@link ServerStandIn#SIGN_UPLOAD}). Card payments pay them (Payments). The orders live in
 * {@link Book} (State.orders()).
 */
public final class Orders {

    /** 订单不存在 (the app's order_id_empty) */
    public static final String NOT_FOUND = "300003";
    /** 订单未支付 */
    public static final String NOT_PAID = "300004";
    /** 订单已支付 */
    public static final String ALREADY_PAID = "300005";
    /** 金额有误 */
    public static final String BAD_AMOUNT = "300006";

    /** Outlets sign and print every receipt: PRINT_FLAG "0" shows both buttons. */
    static final String PRINT_FLAG = "0";

    private Orders() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("ORDER_CREATE", Orders::create)
                .op("VIEW_ORDER", Orders::view)
                .op("SEND_REMARK", Orders::remark);
        server.raw(ServerStandIn.SIGN_UPLOAD).handler(Orders::sign);
    }

    // ---------------------------------------------------------------- the book

    /** The orders, by ORDER_ID in the order they were made. */
    public static final class Book {
        private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
        private long sequence;

        /** A new order of the operator for amount fen; ids are yyMMdd + a 7-digit number. */
        synchronized Order create(Operator operator, long amount, String modeType) {
            String now = now();
            String number = now.substring(2, 8) + String.format("%07d", ++sequence);
            Order order = new Order(number, "80" + number, operator, amount, modeType, now);
            orders.put(order.orderId(), order);
            return order;
        }

        /** The order with this ORDER_ID, or null. */
        public synchronized Order order(String orderId) {
            return orderId == null ? null : orders.get(orderId);
        }

        /** The order with this PAY_ORDER_ID, or null. */
        public synchronized Order byPayOrderId(String payOrderId) {
            for (Order order : orders.values()) {
                if (order.payOrderId().equals(payOrderId)) {
                    return order;
                }
            }
            return null;
        }

        /** Every order, oldest first. */
        public synchronized List<Order> orders() {
            return new ArrayList<Order>(orders.values());
        }

        /** The orders that were paid (PAID or UNDONE, each with its payment), oldest first. */
        public synchronized List<Order> payments() {
            List<Order> list = new ArrayList<Order>();
            for (Order order : orders.values()) {
                if (order.payment() != null) {
                    list.add(order);
                }
            }
            return list;
        }

        /** The order made last, or null. */
        public synchronized Order last() {
            Order last = null;
            for (Order order : orders.values()) {
                last = order;
            }
            return last;
        }
    }

    // ---------------------------------------------------------------- ops

    /**
     * ORDER_CREATE {OPERATER_ID, MER_ID, USER_ID, ACOUNT_NAME, ACOUNT_CODE, TAMOUNT fen, MODE_TYPE
     * ("1" QR, else card)} → {ORDER_ID, PAY_ORDER_ID, MERCHANT_CODE}; 100018 when the account is not
     * that operator of that merchant, 300006 for an amount that is not 1 to 999999999 fen.
     */
    static Reply create(Call call) throws JSONException {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null || !operator.merId().equals(call.str("MER_ID"))
                || !operator.operatorId().equals(call.str("OPERATER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "操作员不存在");
        }
        String amount = call.str("TAMOUNT");
        if (!amount.matches("\\d{1,9}") || Long.parseLong(amount) == 0) {
            return Reply.fail(BAD_AMOUNT, "金额有误");
        }
        String modeType = "1".equals(call.str("MODE_TYPE")) ? "1" : "0";
        Order order = call.state().orders().create(operator, Long.parseLong(amount), modeType);
        JSONObject json = new JSONObject();
        json.put("ORDER_ID", order.orderId());
        json.put("PAY_ORDER_ID", order.payOrderId());
        json.put("MERCHANT_CODE", call.state().merchant(operator.merId()).merchantCode());
        return Reply.ok(json);
    }

    /**
     * VIEW_ORDER {ORDER_ID, FLAG} → the paid order as the receipt screens read it; 300003 unknown,
     * 300004 not paid yet (the QR screen takes any 000000 as paid).
     */
    static Reply view(Call call) throws JSONException {
        Order order = call.state().orders().order(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(NOT_FOUND, "订单不存在");
        }
        Payment payment = order.payment();
        if (payment == null) {
            return Reply.fail(NOT_PAID, "订单未支付");
        }
        Operator operator = order.operator();
        Merchant merchant = call.state().merchant(operator.merId());
        JSONObject json = new JSONObject();
        json.put("orderid", order.orderId());
        json.put("up_trans_time", payment.time());
        json.put("trans_amount", String.valueOf(payment.amount()));
        json.put("from_account", payment.maskedPan());
        json.put("up_trans_serial", payment.serial());
        json.put("merchant_code", merchant.merchantCode());
        json.put("provider_name", merchant.name());
        json.put("mer_short_name", merchant.shortName());
        json.put("merchant_id", merchant.merId());
        json.put("qd_id_flag", merchant.qdIdFlag());
        json.put("operate_id", operator.operatorId());
        json.put("buyer_id", operator.userId());
        json.put("net_id", operator.netId());
        json.put("acount_code", "1".equals(order.modeType()) ? payment.maskedPan() : operator.accountCode()); // QR: the payer
        json.put("acount_name", operator.name());
        json.put("sn", payment.terminal());
        json.put("confirm_flag", call.state().records().confirmFlag(order.orderId()));
        json.put("image_name", order.signName());
        json.put("mode_type", order.modeType());
        json.put("member_phone", "1".equals(order.modeType()) ? payment.maskedPan() : ""); // QR: the payer (QrPayments)
        json.put("PRINT_FLAG", PRINT_FLAG);
        json.put("PRINT_TYPE", payment.printType());
        return Reply.ok(json);
    }

    /** SEND_REMARK {ORDER_ID, REMARK} → stored with the order; 300003 unknown order. */
    static Reply remark(Call call) {
        Order order = call.state().orders().order(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(NOT_FOUND, "订单不存在");
        }
        order.setRemark(call.str("REMARK"));
        return Reply.ok();
    }

    /**
     * SIGN_UPLOAD: multipart POST {ORDER_ID, SIGN_IMAGE (PNG)} → stored with the paid order;
     * answered {ACTION_RETURN_CODE, ACTION_RETURN_TIPS} (300003 unknown order, 300004 not paid).
     */
    static RawServer.Response sign(RawServer.Request request) throws JSONException {
        Map<String, byte[]> parts = MerchantCerts.multipart(request);
        byte[] id = parts.get("ORDER_ID");
        Order order = request.state().orders().order(id == null ? null : new String(id, StandardCharsets.UTF_8));
        byte[] png = parts.get("SIGN_IMAGE");
        String code;
        String tips;
        if (order == null) {
            code = NOT_FOUND;
            tips = "订单不存在";
        } else if (order.status() != Order.Status.PAID) {
            code = NOT_PAID;
            tips = "订单未支付";
        } else if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            code = Reply.BAD_REQUEST;
            tips = "签名图片无效";
        } else {
            order.setSignImage(png);
            code = Reply.OK;
            tips = "";
        }
        JSONObject out = new JSONObject().put("ACTION_RETURN_CODE", code).put("ACTION_RETURN_TIPS", tips);
        return RawServer.Response.json(out.toString());
    }

    /** Now in China (GMT+8), yyyyMMddHHmmss. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }
}
