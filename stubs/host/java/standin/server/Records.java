/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transaction records of the records tab and what is done from them: PLUGIN_OLNY_LOGININ
 * (the operator's profile by account), SEARCH_TRANS (the payments, paged and filtered, with
 * totals), ORDER_MODIFY (the QR confirm stamp, 核销), RESEND_MESSAGE (the receipt texted again),
 * and the undo (撤销) of a card payment: PLAT_REFUND_TIME_CHECK, SUPER_OPERATOR_CHECK (the store
 * manager's authorization) and the undo signature upload ({@link ServerStandIn#UNDO_SIGN_UPLOAD},
 * the app's appUndoUrl), which carries the undo out: the order stands UNDONE and the amount goes
 * back to the card. A GET of that path ({@code ?name=NAME}) serves the signature images the
 * records name (image_name, cancel_img_name).
 *
 * Records are the orders with a payment (Orders.Book.payments()); confirm stamps, undos and the
 * texts sent live in {@link Book} (State.records()). Times are China time (GMT+8).
 */
public final class Records {

    /** 账户不存在 (PLUGIN_OLNY_LOGININ: the app shows the tips) */
    public static final String NO_ACCOUNT = "100023";
    /** 无撤销授权权限 (SUPER_OPERATOR_CHECK: not a store manager of that outlet) */
    public static final String NOT_DIRECTOR = "100029";
    /** 短信发送失败 */
    public static final String SMS_FAILED = "140011";
    /** 只能撤销当日交易 */
    public static final String NOT_TODAY = "130005";

    /** Suffix of the undo signature's name: "<ORDER_ID>cancel.png". */
    static final String CANCEL_NAME = "cancel.png";

    private Records() {
    }

    static void install(final ServerStandIn server) {
        final String images = ServerStandIn.UNDO_SIGN_UPLOAD;
        server.json(ServerStandIn.APP)
                .op("PLUGIN_OLNY_LOGININ", Records::profile)
                .op("SEARCH_TRANS", c -> search(c, server.url(images) + "?name="))
                .op("ORDER_MODIFY", Records::confirm)
                .op("RESEND_MESSAGE", Records::resend)
                .op("PLAT_REFUND_TIME_CHECK", Records::undoCheck)
                .op("SUPER_OPERATOR_CHECK", Records::authorize);
        server.raw(images).handler(Records::undo);
    }

    // ---------------------------------------------------------------- the book

    /** An undo carried out: when, the cardholder's signature, and who sent it from where. */
    public static final class Undo {
        private final String time;
        private final byte[] signImage;
        private final String netId;
        private final String operatorId;
        private final String psamNo;

        Undo(String time, byte[] signImage, String netId, String operatorId, String psamNo) {
            this.time = time;
            this.signImage = signImage;
            this.netId = netId;
            this.operatorId = operatorId;
            this.psamNo = psamNo;
        }

        /** yyyyMMddHHmmss */
        public String time() {
            return time;
        }

        /** The PNG uploaded. */
        public byte[] signImage() {
            return signImage.clone();
        }

        /** NET_ID, OPERATER_ID, PSAMNO of the upload. */
        public String netId() {
            return netId;
        }

        public String operatorId() {
            return operatorId;
        }

        public String psamNo() {
            return psamNo;
        }
    }

    /** A text message sent (RESEND_MESSAGE). */
    public static final class Text {
        private final String phone;
        private final String orderId;
        private final String text;

        Text(String phone, String orderId, String text) {
            this.phone = phone;
            this.orderId = orderId;
            this.text = text;
        }

        public String phone() {
            return phone;
        }

        public String orderId() {
            return orderId;
        }

        public String text() {
            return text;
        }

        @Override
        public String toString() {
            return phone + ": " + text;
        }
    }

    /** Confirm stamps, undos and texts sent. */
    public static final class Book {
        private final Set<String> confirmed = new HashSet<String>();
        private final Map<String, Undo> undos = new LinkedHashMap<String, Undo>();
        private final List<Text> texts = new ArrayList<Text>();
        private long serial;

        /** confirm_flag of the order: "1" stamped (核销), else "0". */
        public synchronized String confirmFlag(String orderId) {
            return confirmed.contains(orderId) ? "1" : "0";
        }

        synchronized void setConfirmed(String orderId, boolean stamped) {
            if (stamped) {
                confirmed.add(orderId);
            } else {
                confirmed.remove(orderId);
            }
        }

        /** The undo of the order, or null. */
        public synchronized Undo undo(String orderId) {
            return undos.get(orderId);
        }

        synchronized void addUndo(String orderId, Undo undo) {
            undos.put(orderId, undo);
        }

        /** Every text sent, oldest first. */
        public synchronized List<Text> texts() {
            return Collections.unmodifiableList(new ArrayList<Text>(texts));
        }

        synchronized void addText(Text text) {
            texts.add(text);
        }

        synchronized String nextSerial() {
            return String.format("9%011d", ++serial);
        }
    }

    // ---------------------------------------------------------------- paid orders made directly

    /**
     * A paid order of the operator as a payment would have left it, made {@code daysAgo} days
     * ago: a card payment ({@code modeType} "0") charges the bank card {@code account}
     * (a PAN) and is booked as read by the audio-jack reader; a QR payment ("1") is paid by the
     * wallet {@code account} (a mobile number, the member_phone).
     */
    public static Order paid(State state, String accountCode, long fen, String modeType, String account, int daysAgo) {
        String time = daysBefore(Orders.now(), daysAgo);
        synchronized (state) {
            Operator operator = state.operator(accountCode);
            if (operator == null) {
                throw new IllegalArgumentException("no operator " + accountCode);
            }
            Order order;
            if ("1".equals(modeType)) {
                order = state.orders().create(operator, fen, "1");
                order.pay(new Payment(account, fen, time, order.payOrderId(), "", "",
                        Payments.printType(operator)));
            } else {
                BankCard card = state.bank().card(account);
                if (card == null || card.balance() < fen) {
                    throw new IllegalArgumentException("no card " + account + " with " + fen + " fen at the bank");
                }
                order = state.orders().create(operator, fen, "0");
                card.add(-fen);
                order.pay(new Payment(mask(account), fen, time, state.records().nextSerial(), "0",
                        standin.audio.AudioReader.serialNo, Payments.printType(operator)));
            }
            return order;
        }
    }

    // ---------------------------------------------------------------- ops

    /**
     * PLUGIN_OLNY_LOGININ {ACOUNT_CODE} → the operator's profile as LOGININ gives it (merchant,
     * outlet, operator, DEAL_CANCEL_FLAG); 100023 for an unknown account.
     */
    static Reply profile(Call call) throws JSONException {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null) {
            return Reply.fail(NO_ACCOUNT, "该账户不存在，请确认手机号");
        }
        return Reply.ok(Accounts.profile(call.state(), operator));
    }

    /**
     * SEARCH_TRANS {MER_ID, OPERATER_ID, TRANS_TYPE ("-1" all, "0" card, "1" QR, "2" undone),
     * STATE ("2" undone, else paid), ACOUNT_CODE (a payer's mobile, or ""), CYCLEFLAG ("0" today,
     * "1" this month, "2" the last 7 days, "3" the last 30 days), PAGENUM (from 1), PAGESIZE} →
     * {TOTALCOUNT, TOTALPAGE, SUCCESS_TOTAL, SUCCESS_TMOUNT, TAMOUNT (fen), TRANSRECORDS} of the
     * operator's payments, newest first. An undone payment counts by the time of its undo.
     */
    static Reply search(Call call, String images) throws JSONException {
        State state = call.state();
        boolean undone = "2".equals(call.str("STATE"));
        String type = call.str("TRANS_TYPE");
        String phone = call.str("ACOUNT_CODE");
        String since = since(call.str("CYCLEFLAG"));
        List<Order> found = new ArrayList<Order>();
        for (Order order : state.orders().payments()) {
            Operator operator = order.operator();
            if (!operator.merId().equals(call.str("MER_ID"))
                    || !operator.operatorId().equals(call.str("OPERATER_ID"))
                    || (order.status() == Order.Status.UNDONE) != undone
                    || (("0".equals(type) || "1".equals(type)) && !type.equals(order.modeType()))
                    || (phone.length() > 0 && !phone.equals(memberPhone(order)))
                    || time(state, order).compareTo(since) < 0) {
                continue;
            }
            found.add(order);
        }
        // newest first (of the same second, the one made last)
        Collections.reverse(found);
        Collections.sort(found, (a, b) -> time(state, b).compareTo(time(state, a)));
        int size = Math.max(1, Integer.parseInt(call.str("PAGESIZE")));
        int page = Math.max(1, Integer.parseInt(call.str("PAGENUM")));
        long amount = 0;
        for (Order order : found) {
            amount += order.payment().amount();
        }
        JSONArray rows = new JSONArray();
        for (Order order : found.subList(Math.min(found.size(), (page - 1) * size),
                Math.min(found.size(), page * size))) {
            rows.put(row(state, order, images));
        }
        JSONObject json = new JSONObject();
        json.put("TOTALCOUNT", String.valueOf(found.size()));
        json.put("TOTALPAGE", String.valueOf((found.size() + size - 1) / size));
        json.put("SUCCESS_TOTAL", String.valueOf(found.size()));
        json.put("SUCCESS_TMOUNT", String.valueOf(amount));
        json.put("TAMOUNT", String.valueOf(amount));
        json.put("TRANSRECORDS", rows);
        return Reply.ok(json);
    }

    /** One record as the list reads it; consume_type "0" paid, "1" undone. */
    private static JSONObject row(State state, Order order, String images) throws JSONException {
        Payment payment = order.payment();
        Operator operator = order.operator();
        Undo undo = state.records().undo(order.orderId());
        JSONObject json = new JSONObject();
        json.put("orderid", order.orderId());
        json.put("amount", String.valueOf(payment.amount()));
        json.put("up_trans_time", payment.time());
        json.put("pay_date", payment.time().substring(0, 8));
        json.put("up_trans_serial", payment.serial());
        json.put("mode_type", order.modeType());
        json.put("consume_type", undo == null ? "0" : "1");
        json.put("status", undo == null ? "0" : "1");
        json.put("net_name", state.net(operator.netId()).name());
        json.put("acount_name", operator.name());
        json.put("confirm_flag", state.records().confirmFlag(order.orderId()));
        json.put("member_phone", memberPhone(order));
        json.put("image_name", order.signImage() == null ? "" : images + order.signName());
        json.put("cancel_date", undo == null ? "" : shown(undo.time()));
        json.put("cancel_img_name", undo == null ? "" : images + order.orderId() + CANCEL_NAME);
        return json;
    }

    /** ORDER_MODIFY {ORDER_ID, CONFIRM_FLAG} → the stamp set ("1") or taken off; 300003, 300004. */
    static Reply confirm(Call call) {
        Order order = call.state().orders().order(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (order.payment() == null) {
            return Reply.fail(Orders.NOT_PAID, "订单未支付");
        }
        call.state().records().setConfirmed(order.orderId(), "1".equals(call.str("CONFIRM_FLAG")));
        return Reply.ok();
    }

    /**
     * RESEND_MESSAGE {ORDER_ID, MOBILE} → the receipt texted to MOBILE; 300003 unknown order,
     * 300004 not paid, 140011 not a mobile number.
     */
    static Reply resend(Call call) {
        State state = call.state();
        Order order = state.orders().order(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        Payment payment = order.payment();
        if (payment == null) {
            return Reply.fail(Orders.NOT_PAID, "订单未支付");
        }
        String mobile = call.str("MOBILE");
        if (!mobile.matches("1\\d{10}")) {
            return Reply.fail(SMS_FAILED, "短信发送失败");
        }
        Merchant merchant = state.merchant(order.operator().merId());
        String text = "【交易凭证】" + merchant.shortName() + " 订单号" + order.orderId() + " 金额"
                + yuan(payment.amount()) + "元 " + shown(payment.time()) + " 凭证号" + payment.serial()
                + (order.status() == Order.Status.UNDONE ? " 已撤销" : "");
        state.records().addText(new Text(mobile, order.orderId(), text));
        return Reply.ok();
    }

    /**
     * PLAT_REFUND_TIME_CHECK {ORDER_ID} → 000000 when the card payment may be undone: paid today;
     * 300003 unknown order, 300004 not paid (or undone already), 130005 paid on an earlier day.
     */
    static Reply undoCheck(Call call) {
        Order order = call.state().orders().order(call.str("ORDER_ID"));
        Reply refusal = refusal(order);
        return refusal == null ? Reply.ok() : refusal;
    }

    /**
     * SUPER_OPERATOR_CHECK {ACOUNT_CODE, NET_ID, PASSWD (lower-case MD5)} → 000000 for a store
     * manager (ACOUNT_ROLE "1") of outlet NET_ID with that password; 100018 unknown account,
     * 100002 wrong password, 100029 not a store manager of that outlet.
     */
    static Reply authorize(Call call) throws Exception {
        Operator director = call.state().operator(call.str("ACOUNT_CODE"));
        if (director == null) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在，请确认手机号");
        }
        if (!md5(director.password()).equals(call.str("PASSWD"))) {
            return Reply.fail(Reply.WRONG_PASSWORD, "授权密码错误，请重新输入");
        }
        if (!"1".equals(director.role()) || !director.netId().equals(call.str("NET_ID"))) {
            return Reply.fail(NOT_DIRECTOR, "该账户不是本网点店长，无权授权撤销");
        }
        return Reply.ok();
    }

    /**
     * UNDO_SIGN_UPLOAD: multipart POST {ORDER_ID, SIGN_IMAGE (PNG), NET_ID, OPERATER_ID, PSAMNO} →
     * the payment is undone (the amount goes back to its card) and the signature kept; answered
     * {ACTION_RETURN_CODE, ACTION_RETURN_TIPS} (codes as PLAT_REFUND_TIME_CHECK, 999400 not a
     * PNG). GET ?name=NAME → the signature image NAME of the records.
     */
    static RawServer.Response undo(RawServer.Request request) throws Exception {
        State state = request.state();
        if ("GET".equals(request.method())) {
            return image(state, request.query());
        }
        Map<String, byte[]> parts = MerchantCerts.multipart(request);
        Order order = state.orders().order(part(parts, "ORDER_ID"));
        byte[] png = parts.get("SIGN_IMAGE");
        Reply reply = refusal(order);
        if (reply == null && (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')) {
            reply = Reply.fail(Reply.BAD_REQUEST, "签名图片无效");
        }
        if (reply == null) {
            Payment payment = order.payment();
            for (BankCard card : state.bank().cards()) {
                if (mask(card.pan()).equals(payment.maskedPan())) {
                    card.add(payment.amount());
                    break;
                }
            }
            order.undo();
            state.records().addUndo(order.orderId(), new Undo(Orders.now(), png, part(parts, "NET_ID"),
                    part(parts, "OPERATER_ID"), part(parts, "PSAMNO")));
            reply = Reply.ok();
        }
        JSONObject out = new JSONObject().put("ACTION_RETURN_CODE", reply.code())
                .put("ACTION_RETURN_TIPS", reply.tips());
        return RawServer.Response.json(out.toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Why the order cannot be undone, or null when it can: a card payment, paid today. */
    private static Reply refusal(Order order) {
        if (order == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (order.status() != Order.Status.PAID || !"0".equals(order.modeType())) {
            return Reply.fail(Orders.NOT_PAID, "订单未支付或已撤销");
        }
        if (!order.payment().time().startsWith(Orders.now().substring(0, 8))) {
            return Reply.fail(NOT_TODAY, "只能撤销当日交易");
        }
        return null;
    }

    /** GET ?name=<ORDER_ID>sign.png | <ORDER_ID>cancel.png → the PNG, 404 when there is none. */
    private static RawServer.Response image(State state, String query) {
        String name = query != null && query.startsWith("name=") ? query.substring(5) : "";
        byte[] png = null;
        if (name.endsWith(CANCEL_NAME)) {
            Undo undo = state.records().undo(name.substring(0, name.length() - CANCEL_NAME.length()));
            png = undo == null ? null : undo.signImage();
        } else if (name.endsWith("sign.png")) {
            Order order = state.orders().order(name.substring(0, name.length() - "sign.png".length()));
            png = order == null ? null : order.signImage();
        }
        if (png == null) {
            return RawServer.Response.text(404, "no such image: " + name);
        }
        return new RawServer.Response(200, "image/png", png);
    }

    /** The time a record counts by: its undo's, else its payment's. */
    private static String time(State state, Order order) {
        Undo undo = state.records().undo(order.orderId());
        return undo == null ? order.payment().time() : undo.time();
    }

    /** The first time (yyyyMMddHHmmss) of the period CYCLEFLAG names; today for any other flag. */
    private static String since(String cycleFlag) {
        String now = Orders.now();
        switch (cycleFlag) {
            case "1":
                return now.substring(0, 6) + "01000000";
            case "2":
                return daysBefore(now, 7);
            case "3":
                return daysBefore(now, 30);
            default:
                return now.substring(0, 8) + "000000";
        }
    }

    private static String daysBefore(String time, int days) {
        SimpleDateFormat format = format("yyyyMMddHHmmss");
        try {
            return format.format(new java.util.Date(format.parse(time).getTime() - days * 86400000L));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** yyyyMMddHHmmss → yyyy-MM-dd HH:mm:ss */
    private static String shown(String time) {
        try {
            return format("yyyy-MM-dd HH:mm:ss").format(format("yyyyMMddHHmmss").parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format;
    }

    /** The payer's mobile of a QR payment (its from_account), "" for a card payment. */
    private static String memberPhone(Order order) {
        return "1".equals(order.modeType()) ? order.payment().maskedPan() : "";
    }

    /** 622588******0001: the first 6 and the last 4 digits, as payments keep the card. */
    static String mask(String pan) {
        StringBuilder b = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            b.append('*');
        }
        return b.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static String part(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
