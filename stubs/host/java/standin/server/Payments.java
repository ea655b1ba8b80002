/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Card payments and balance queries of the three reader families, as the reader screens run them:
 * <ol>
 * <li>VERIFY_CANCEL: a reversal still pending for the reader → its CANCELXML, which the app posts
 * to the bank, then CANCEL_RESULT.</li>
 * <li>TRANS_ONLINE (Itron swipe), DFB_IC_TRANS_ONLINE (Itron chip), SUPERPAY_TRANS_ONLINE (audio
 * reader), XDL_COMBINE_TRANS_ONLINE (Newland): the card is read out of the reader data
 * ({@link CardData}); for a payable order the answer carries the bank message TRANSXML
 * ({@link Bank}) with SUBMITTIME, and the reversal of that message is kept pending for the reader
 * until the outcome is told.</li>
 * <li>VALID_PAY (risk check) and LOCK_USER on MPI.</li>
 * <li>The app posts TRANSXML to the bank; TRANS_RESVALID checks the bank's answer (its MAC) and,
 * for response code 00, the order stands paid ({@link Order#pay}).</li>
 * <li>TRADE_STATE on MPI tells the outcome: 00 / 01 settle it (no reversal), 95 / 96 (the app
 * could not trust the answer) leave the reversal pending.</li>
 * </ol>
 * The balance queries SEARCH_BALANCE, DFB_IC_SEARCH_BALANCE, SUPERPAY_SEARCH_BALANCE,
 * XDL_COMBINE_SEARCH_BALANCE answer a BALANCE message for the bank. The reader is named by its
 * PSAM number (Itron: PSAMNO), SN (audio reader: PSAMNO) or CSN (Newland: PN); it is the CSN of
 * the answers. Pending reversals live in {@link Book} (State.payments()).
 */
public final class Payments {

    /** 读卡数据有误 (the reader data cannot be read, or the Newland reader never checked in) */
    public static final String BAD_CARD_DATA = "300007";
    /** 银行应答校验失败 (TRANS_RESVALID: the bank answer's MAC is wrong) */
    public static final String MAC_ERROR = "300008";
    /** 未通过风控校验 (LOCK_USER before VALID_PAY) */
    public static final String NOT_CHECKED = "300009";
    /** 无待冲正交易 (CANCEL_RESULT for no pending reversal) */
    public static final String NO_REVERSAL = "300010";

    private Payments() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("VERIFY_CANCEL", Payments::verifyCancel)
                .op("CANCEL_RESULT", Payments::cancelResult)
                .op("TRANS_ONLINE", c -> pay(c, c.top("PSAMNO"), Orders.now(),
                        () -> CardData.itronSwipe(c.str("MAINCARDACCOUNT"), c.str("TRADEDATA"), c.str("PERSONIDDATA"))))
                .op("DFB_IC_TRANS_ONLINE", c -> pay(c, c.top("PSAMNO"), Orders.now(),
                        () -> CardData.itronChip(c.str("MDATA"))))
                .op("SUPERPAY_TRANS_ONLINE", c -> pay(c, c.top("PSAMNO"), audioTime(c),
                        () -> CardData.audio(c.str("MDATA"))))
                .op("XDL_COMBINE_TRANS_ONLINE", c -> pay(c, c.top("PN"), Orders.now(), () -> newland(c)))
                .op("TRANS_RESVALID", Payments::checkAnswer)
                .op("SEARCH_BALANCE", c -> balance(c, c.top("PSAMNO"),
                        () -> CardData.itronSwipe(c.str("MAINCARDACCOUNT"), c.str("TRADEDATA"), c.str("PERSONIDDATA"))))
                .op("DFB_IC_SEARCH_BALANCE", c -> balance(c, c.top("PSAMNO"), () -> CardData.itronChip(c.str("MDATA"))))
                .op("SUPERPAY_SEARCH_BALANCE", c -> balance(c, c.top("PSAMNO"), () -> CardData.audio(c.str("MDATA"))))
                .op("XDL_COMBINE_SEARCH_BALANCE", c -> balance(c, c.top("PN"), () -> newland(c)));
        server.json(ServerStandIn.MPI)
                .op("VALID_PAY", Payments::validPay)
                .op("LOCK_USER", Payments::lockUser)
                .op("TRADE_STATE", Payments::tradeState);
    }

    // ---------------------------------------------------------------- the book

    /** A purchase sent to the bank whose outcome the app server was not told yet. */
    public static final class Reversal {
        private final String terminal;
        private final Order order;
        private final String maskedPan;
        private final String submitTime;
        private final String cancelXml;

        Reversal(String terminal, Order order, String maskedPan, String submitTime, String cancelXml) {
            this.terminal = terminal;
            this.order = order;
            this.maskedPan = maskedPan;
            this.submitTime = submitTime;
            this.cancelXml = cancelXml;
        }

        /** The reader (CSN of the answers). */
        public String terminal() {
            return terminal;
        }

        public Order order() {
            return order;
        }

        /** CARDNO */
        public String maskedPan() {
            return maskedPan;
        }

        /** SUBMITTIME of the purchase. */
        public String submitTime() {
            return submitTime;
        }

        /** CANCELXML: the REVERSAL message for the bank. */
        public String cancelXml() {
            return cancelXml;
        }

        @Override
        public String toString() {
            return "Reversal{" + terminal + " " + maskedPan + " order " + order.orderId() + " at " + submitTime + "}";
        }
    }

    /** Pending reversals, oldest first: each stays until the CANCEL_RESULT for its reader and card closes it. */
    public static final class Book {
        private final List<Reversal> pending = new ArrayList<Reversal>();
        private long riskSerial;

        /** The oldest reversal pending for this reader, or null. */
        public synchronized Reversal pending(String terminal) {
            return pending(terminal, null);
        }

        /** The oldest reversal pending for this reader and card (masked; null: any card), or null. */
        synchronized Reversal pending(String terminal, String maskedPan) {
            for (Reversal r : pending) {
                if (r.terminal().equals(terminal) && (maskedPan == null || r.maskedPan().equals(maskedPan))) {
                    return r;
                }
            }
            return null;
        }

        /** Every pending reversal. */
        public synchronized List<Reversal> pending() {
            return new ArrayList<Reversal>(pending);
        }

        /** Keeps the reversal of a purchase just sent to the bank. */
        public synchronized void keep(Reversal reversal) {
            pending.add(reversal);
        }

        synchronized void remove(Reversal reversal) {
            pending.remove(reversal);
        }

        /** The outcome of the order's purchase is known: its reversal is no longer needed. */
        synchronized void settle(Order order) {
            pending.removeIf(r -> r.order() == order);
        }

        synchronized String nextRiskSerial() {
            return String.format("RS%010d", ++riskSerial);
        }
    }

    // ---------------------------------------------------------------- payment

    /**
     * *_TRANS_ONLINE {ORDER_ID, MER_ID, TRANSMONEY fen, reader data …} → {PRINT_FLAG, PRINT_TYPE,
     * MAINCARDACCOUNT (masked), BILLAMOUNT, CSN, SUBMITTIME, TRANSXML}; 300003 unknown order,
     * 300005 already paid, 300006 amount not the order's, 300007 unreadable reader data.
     */
    static Reply pay(Call call, String terminal, String submitTime, Supplier<CardData> reader) throws Exception {
        Order order = call.state().orders().order(call.str("ORDER_ID"));
        if (order == null || !order.operator().merId().equals(call.str("MER_ID"))) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (order.status() != Order.Status.CREATED) {
            return Reply.fail(Orders.ALREADY_PAID, "该订单已支付，请勿重复支付");
        }
        if (!String.valueOf(order.amount()).equals(call.str("TRANSMONEY"))) {
            return Reply.fail(Orders.BAD_AMOUNT, "交易金额与订单金额不符");
        }
        CardData card = read(reader);
        if (card == null) {
            return Reply.fail(BAD_CARD_DATA, "读卡数据有误，请重新刷卡");
        }
        Merchant merchant = call.state().merchant(order.operator().merId());
        String xml = Bank.purchase(merchant.merchantCode(), terminal, order.orderId(), order.amount(), card, submitTime);
        call.state().payments().keep(new Reversal(terminal, order, card.masked(), submitTime, Bank.reversal(xml)));
        JSONObject json = new JSONObject();
        json.put("PRINT_FLAG", Orders.PRINT_FLAG);
        json.put("PRINT_TYPE", printType(order.operator()));
        json.put("MAINCARDACCOUNT", card.masked());
        json.put("BILLAMOUNT", String.valueOf(order.amount()));
        json.put("CSN", terminal);
        json.put("SUBMITTIME", submitTime);
        json.put("TRANSXML", xml);
        return Reply.ok(json);
    }

    /**
     * TRANS_RESVALID {ORDER_ID, MER_ID, RESTRANSXML (the bank's answer), MAINCARDACCOUNT, CSN,
     * CARD_TYPE} → 000000 when the answer's MAC is right (300008 else); an approved purchase (00)
     * of a payable order pays it.
     */
    static Reply checkAnswer(Call call) {
        String xml = call.str("RESTRANSXML");
        if (!Bank.verify(xml)) {
            return Reply.fail(MAC_ERROR, "MAC校验失败");
        }
        Order order = call.state().orders().order(Bank.value(xml, "orderId"));
        if (order != null && "00".equals(Bank.value(xml, "responseCode"))
                && "PURCHASE".equals(Bank.value(xml, "transType")) && order.status() == Order.Status.CREATED) {
            order.pay(new Payment(call.str("MAINCARDACCOUNT"), Long.parseLong(Bank.value(xml, "amount")),
                    Bank.value(xml, "submitTime"), Bank.value(xml, "transSerialNumber"),
                    "1".equals(call.str("CARD_TYPE")) ? "1" : "0", call.str("CSN"), printType(order.operator())));
        }
        return Reply.ok();
    }

    /**
     * VERIFY_CANCEL (no body; the reader in PN / PSAMNO) → {CARDNO, CSN, CANCELXML} of the reversal
     * pending for the reader, {} when none.
     */
    static Reply verifyCancel(Call call) throws Exception {
        Payments.Book book = call.state().payments();
        Reversal reversal = book.pending(call.top("PN"));
        if (reversal == null) {
            reversal = book.pending(call.top("PSAMNO"));
        }
        if (reversal == null) {
            return Reply.ok();
        }
        JSONObject json = new JSONObject();
        json.put("CARDNO", reversal.maskedPan());
        json.put("CSN", reversal.terminal());
        json.put("CANCELXML", reversal.cancelXml());
        return Reply.ok(json);
    }

    /**
     * CANCEL_RESULT {CARDNO, CSN}: the bank took the reversal → no longer pending; an order that
     * stood paid by the reversed purchase is payable again. 300010 when none is pending.
     */
    static Reply cancelResult(Call call) {
        Payments.Book book = call.state().payments();
        Reversal reversal = book.pending(call.str("CSN"), call.str("CARDNO"));
        if (reversal == null) {
            return Reply.fail(NO_REVERSAL, "无待冲正交易");
        }
        book.remove(reversal);
        Payment payment = reversal.order().payment();
        if (payment != null && payment.time().equals(reversal.submitTime())
                && reversal.order().status() == Order.Status.PAID) {
            reversal.order().unpay();
        }
        return Reply.ok();
    }

    // ---------------------------------------------------------------- MPI

    /**
     * VALID_PAY {USER_ID, APP_ID, ORDER_ID (PAY_ORDER_ID), MER_ID, FROM_ACCOUNT, RECEIVE_ACCOUNT,
     * AMOUNT} → {RISKSERIALNUMBER}; 300003 unknown order, 300005 paid, 300006 amount not the order's.
     */
    static Reply validPay(Call call) throws Exception {
        Order order = call.state().orders().byPayOrderId(call.str("ORDER_ID"));
        if (order == null || !order.operator().merId().equals(call.str("MER_ID"))) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (order.status() != Order.Status.CREATED) {
            return Reply.fail(Orders.ALREADY_PAID, "该订单已支付，请勿重复支付");
        }
        if (!String.valueOf(order.amount()).equals(call.str("AMOUNT"))) {
            return Reply.fail(Orders.BAD_AMOUNT, "交易金额与订单金额不符");
        }
        order.setRiskSerial(call.state().payments().nextRiskSerial());
        return Reply.ok(new JSONObject().put("RISKSERIALNUMBER", order.riskSerial()));
    }

    /** LOCK_USER {USER_ID, APP_ID, ORDER_ID, STATUS "0" lock} → 000000; 300009 before VALID_PAY. */
    static Reply lockUser(Call call) {
        Order order = call.state().orders().byPayOrderId(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        if (order.riskSerial() == null) {
            return Reply.fail(NOT_CHECKED, "未通过风控校验");
        }
        order.setLocked("0".equals(call.str("STATUS")));
        return Reply.ok();
    }

    /**
     * TRADE_STATE {ORDER_ID (PAY_ORDER_ID), STATUS, RISKSERIALNUMBER, RESPONSECODE,
     * TRANSSERIALNUMBER, SUBMITTIME} (or {ORDER_ID, STATUS "-2"}: the payment was broken off) →
     * kept with the order, which is unlocked; STATUS 00 / 01 settle its pending reversal.
     */
    static Reply tradeState(Call call) {
        Order order = call.state().orders().byPayOrderId(call.str("ORDER_ID"));
        if (order == null) {
            return Reply.fail(Orders.NOT_FOUND, "订单不存在");
        }
        String status = call.str("STATUS");
        order.setTradeState(status);
        order.setLocked(false);
        if ("00".equals(status) || "01".equals(status)) {
            call.state().payments().settle(order);
        }
        return Reply.ok();
    }

    // ---------------------------------------------------------------- balance

    /** *_SEARCH_BALANCE {MER_ID, reader data …} → {TRANSXML (a BALANCE message), MAINCARDACCOUNT (masked)}. */
    static Reply balance(Call call, String terminal, Supplier<CardData> reader) throws Exception {
        Merchant merchant = call.state().merchant(call.str("MER_ID"));
        if (merchant == null) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "商户不存在");
        }
        CardData card = read(reader);
        if (card == null) {
            return Reply.fail(BAD_CARD_DATA, "读卡数据有误，请重新刷卡");
        }
        JSONObject json = new JSONObject();
        json.put("TRANSXML", Bank.balance(merchant.merchantCode(), terminal, card, Orders.now()));
        json.put("MAINCARDACCOUNT", card.masked());
        return Reply.ok(json);
    }

    // ---------------------------------------------------------------- helpers

    /** The reader data, or null when it cannot be read. */
    private static CardData read(Supplier<CardData> reader) {
        try {
            return reader.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Newland: MDATA under the working keys of the reader's (PN) last check-in. */
    private static CardData newland(Call call) {
        Terminals.WorkingKeys keys = call.state().terminals().keys(call.top("PN"));
        if (keys == null) {
            throw new IllegalArgumentException("the reader never checked in");
        }
        return CardData.newland(call.str("MDATA"), "1".equals(call.str("CARD_TYPE")), keys);
    }

    /** The audio reader's card read time SUBMIT_TIME (yyMMddHHmmss) as yyyyMMddHHmmss. */
    private static String audioTime(Call call) {
        String t = call.str("SUBMIT_TIME");
        return t.matches("\\d{12}") ? "20" + t : Orders.now();
    }

    /** "2" the reader's own printer (devices 5 and 6), else "0" a Bluetooth thermal printer. */
    static String printType(Operator operator) {
        Device device = operator.lastDevice();
        String type = device == null ? "" : device.typeId();
        return "5".equals(type) || "6".equals(type) ? "2" : "0";
    }
}
