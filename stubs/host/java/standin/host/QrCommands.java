// Host side (stand-in for the payer's wallet app that scans the QR code), written for this project.
package standin.host;

import java.io.PrintStream;

import standin.server.Order;
import standin.server.QrPayments;

/** QR payments for the launcher: the payer scans the order's QR code and pays it. */
public final class QrCommands {

    /** The payer's wallet account when the command names none. */
    static final String PAYER = "13700000001";

    private QrCommands() {
    }

    /** Adds the verb pay-qr to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("pay-qr", "pay-qr [ORDER_ID] [PAYER]",
                "the payer's wallet app (account PAYER, else " + PAYER + ") pays the QR order (else the last order) as scanned",
                args -> {
                    String[] p = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
                    Order last = app.server.state().orders().last();
                    String orderId = p.length > 0 ? p[0] : last == null ? null : last.orderId();
                    out.println("paid: " + QrPayments.pay(app.server.state(), orderId, p.length > 1 ? p[1] : PAYER));
                });
    }
}
