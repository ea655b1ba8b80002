// Host side (payments made earlier, and the phone that receives the texted receipts), written for
// this project.
package standin.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import standin.server.Order;
import standin.server.Records;

/**
 * The records tab, for the launcher: payments the logged-in operator took earlier (made on the
 * server as the payments would have left them), and the receipts texted again.
 */
public final class RecordsCommands {

    /** The card of the card payments made with "paid" unless it names one. */
    static final String CARD = "6225880000000001";

    private RecordsCommands() {
    }

    /** Adds the verbs paid and texts to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("paid", "paid card|qr FEN [xN] [-DAYS] [PAN|PAYER]",
                "N (default 1) payments of FEN fen the logged-in operator took DAYS days ago (default now):"
                        + " by card PAN (default " + CARD + ", charged) or by the QR wallet PAYER (default "
                        + QrCommands.PAYER + ")",
                args -> {
                    String account = ReaderCommands.loggedIn(app.host);
                    for (Order o : paid(app, account, args)) {
                        out.println("  " + o);
                    }
                });
        app.command("texts", "texts", "the receipts the server texted again (RESEND_MESSAGE)",
                args -> {
                    for (Records.Text t : app.server.state().records().texts()) {
                        out.println("  " + t);
                    }
                });
    }

    private static List<Order> paid(LaunchApp app, String account, String args) {
        String[] p = args.trim().split("\\s+");
        if (p.length < 2 || !(p[0].equals("card") || p[0].equals("qr")) || !p[1].matches("\\d+")) {
            throw new IllegalArgumentException("paid card|qr FEN [xN] [-DAYS] [PAN|PAYER]");
        }
        boolean qr = p[0].equals("qr");
        int count = 1;
        int days = 0;
        String payer = qr ? QrCommands.PAYER : CARD;
        for (int i = 2; i < p.length; i++) {
            if (p[i].matches("x\\d+")) {
                count = Integer.parseInt(p[i].substring(1));
            } else if (p[i].matches("-\\d+")) {
                days = Integer.parseInt(p[i].substring(1));
            } else {
                payer = p[i];
            }
        }
        List<Order> made = new ArrayList<Order>();
        for (int i = 0; i < count; i++) {
            made.add(Records.paid(app.server.state(), account, Long.parseLong(p[1]), qr ? "1" : "0", payer, days));
        }
        return made;
    }
}
