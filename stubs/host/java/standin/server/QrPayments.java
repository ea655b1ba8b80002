/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * QR payments: the app shows a QR order ({@code {"ORDER_ID","PAY_ORDER_ID"}}, ORDER_CREATE with
 * MODE_TYPE "1"); the payer's wallet app scans it and pays, which this class stands in for. A
 * paid QR order answers VIEW_ORDER like a card payment, with the payer's account as
 * from_account, acount_code and member_phone.
 */
public final class QrPayments {

    private QrPayments() {
    }

    /**
     * The payer (wallet account {@code payer}, a mobile number) pays the QR order {@code orderId}
     * as scanned: the whole amount, now; the payment's serial is the PAY_ORDER_ID.
     *
     * @return the paid order
     * @throws IllegalArgumentException an unknown order, a card order, or one not open to paying
     */
    public static Order pay(State state, String orderId, String payer) {
        synchronized (state) {
            Order order = state.orders().order(orderId);
            if (order == null || !"1".equals(order.modeType())) {
                throw new IllegalArgumentException("no QR order " + orderId);
            }
            if (order.status() != Order.Status.CREATED) {
                throw new IllegalArgumentException(orderId + " is " + order.status());
            }
            order.pay(new Payment(payer, order.amount(), Orders.now(), order.payOrderId(), "", "",
                    Payments.printType(order.operator())));
            return order;
        }
    }
}
