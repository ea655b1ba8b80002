/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * An order (订单): ORDER_CREATE makes it for an operator and an amount; a payment pays it at most
 * once; an undo undoes it. ORDER_ID is the app server's number, PAY_ORDER_ID the payment
 * platform's (MPI: VALID_PAY, LOCK_USER, TRADE_STATE; the QR code). Changed by the ops under the
 * state's lock.
 */
public final class Order {

    public enum Status { CREATED, PAID, UNDONE }

    private final String orderId;
    private final String payOrderId;
    private final Operator operator;
    private final long amount;
    private final String modeType;
    private final String createTime;
    private Status status = Status.CREATED;
    private Payment payment;
    private String remark = "";
    private byte[] signImage;
    private String riskSerial;
    private boolean locked;
    private String tradeState = "";

    public Order(String orderId, String payOrderId, Operator operator, long amount, String modeType,
            String createTime) {
        this.orderId = orderId;
        this.payOrderId = payOrderId;
        this.operator = operator;
        this.amount = amount;
        this.modeType = modeType;
        this.createTime = createTime;
    }

    /** ORDER_ID */
    public String orderId() {
        return orderId;
    }

    /** PAY_ORDER_ID */
    public String payOrderId() {
        return payOrderId;
    }

    /** The operator who created it (merchant: operator().merId()). */
    public Operator operator() {
        return operator;
    }

    /** TAMOUNT, fen. */
    public long amount() {
        return amount;
    }

    /** MODE_TYPE: "0" card, "1" QR. */
    public String modeType() {
        return modeType;
    }

    /** yyyyMMddHHmmss */
    public String createTime() {
        return createTime;
    }

    public synchronized Status status() {
        return status;
    }

    /** The payment, null until paid. */
    public synchronized Payment payment() {
        return payment;
    }

    /** Pays the order (CREATED → PAID). */
    public synchronized void pay(Payment payment) {
        if (status != Status.CREATED) {
            throw new IllegalStateException(orderId + " is " + status);
        }
        this.payment = payment;
        this.status = Status.PAID;
    }

    /** Takes a payment back that the bank reversed (PAID → CREATED). */
    public synchronized void unpay() {
        this.payment = null;
        this.status = Status.CREATED;
    }

    /** Marks a paid order undone (PAID → UNDONE); the payment stays for the records. */
    public synchronized void undo() {
        if (status != Status.PAID) {
            throw new IllegalStateException(orderId + " is " + status);
        }
        this.status = Status.UNDONE;
    }

    /** The remark (SEND_REMARK), "" if none. */
    public synchronized String remark() {
        return remark;
    }

    public synchronized void setRemark(String remark) {
        this.remark = remark == null ? "" : remark;
    }

    /** The cardholder's signature (PNG) as uploaded, null if not signed. */
    public synchronized byte[] signImage() {
        return signImage;
    }

    /** image_name: "<ORDER_ID>sign.png" once signed, else "". */
    public synchronized String signName() {
        return signImage == null ? "" : orderId + "sign.png";
    }

    public synchronized void setSignImage(byte[] png) {
        this.signImage = png;
    }

    /** RISKSERIALNUMBER of the risk check (VALID_PAY), null before it. */
    public synchronized String riskSerial() {
        return riskSerial;
    }

    public synchronized void setRiskSerial(String riskSerial) {
        this.riskSerial = riskSerial;
    }

    /** Locked for paying (LOCK_USER) until the trade state is told. */
    public synchronized boolean locked() {
        return locked;
    }

    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The last STATUS told by TRADE_STATE ("00", "01", "95", "96", "-2"), "" if none. */
    public synchronized String tradeState() {
        return tradeState;
    }

    public synchronized void setTradeState(String tradeState) {
        this.tradeState = tradeState;
    }

    @Override
    public synchronized String toString() {
        return "Order{" + orderId + " " + amount + " " + status + (payment == null ? "" : " " + payment) + "}";
    }
}
