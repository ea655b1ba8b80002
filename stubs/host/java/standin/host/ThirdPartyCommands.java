// Host side (stand-in for the other apps on the phone and the phone's network), written for this
// project.
package standin.host;

import java.io.PrintStream;

import standin.server.Operator;
import standin.server.State;
import standin.server.ThirdPartyOrders;

/**
 * Another app's orders paid in this app (ConfirmActivity) and the network between the phone and
 * the servers, for the launcher.
 */
public final class ThirdPartyCommands {

    /** Merchant 1 (好邻居便利店), whose store manager is 13800000001. */
    static final String MERCHANT = "100000000000001";

    private ThirdPartyCommands() {
    }

    /** Adds the verbs third-order and network to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("third-order", "third-order [FEN [MER_ID]]",
                "the other apps' orders on the server, each with the start line that pays it (AMOUNT_CIPHER ="
                        + " the amount ciphered with the request key); FEN: a new one (merchant " + MERCHANT + " by default)",
                args -> orders(app.server.state(), args, out));
        app.command("network", "network down|up",
                "the phone's network to the servers: down (the server stand-in stops listening, connections are refused)"
                        + " or up again (same port, same state)",
                args -> {
                    if ("down".equals(args)) {
                        app.server.down();
                    } else if ("up".equals(args)) {
                        app.server.up();
                    } else {
                        throw new IllegalArgumentException("network down|up");
                    }
                    out.println("network " + args);
                });
    }

    private static void orders(State state, String args, PrintStream out) {
        String[] p = args.isEmpty() ? new String[0] : args.split("\\s+");
        ThirdPartyOrders.Book book = state.thirdPartyOrders();
        if (p.length > 0) {
            book.add(p.length > 1 ? p[1] : MERCHANT, Long.parseLong(p[0]));
        }
        for (ThirdPartyOrders.ThirdOrder o : book.orders()) {
            out.println("  " + o + (o.paid() ? " paid" : ""));
            out.println("    start .home.ConfirmActivity THIRD_ORDER_ID=" + o.id() + " MOBILE=" + mobile(state, o.merId())
                    + " AMOUNT_CIPHER=" + o.amountCipher());
        }
    }

    /** An operator of the merchant (the first seeded). */
    private static String mobile(State state, String merId) {
        for (Operator o : state.operators()) {
            if (o.merId().equals(merId)) {
                return o.accountCode();
            }
        }
        return "";
    }
}
