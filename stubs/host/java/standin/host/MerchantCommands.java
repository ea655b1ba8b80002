// Host side (a look at the server stand-in's books for a person at the launcher), written for this
// project.
package standin.host;

import java.io.PrintStream;

import standin.server.DeviceOrders;

/** The merchant tab, for the launcher: the device orders the cert server received. */
public final class MerchantCommands {

    private MerchantCommands() {
    }

    /** Adds the verb orders to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("orders", "orders [MER_ID]", "the device orders (buy readers) the cert server keeps (of MER_ID)",
                args -> {
                    int n = 0;
                    for (DeviceOrders.Order o : app.server.state().deviceOrders().orders()) {
                        if (args.isEmpty() || o.merId.equals(args.trim())) {
                            out.println("  " + o);
                            n++;
                        }
                    }
                    out.println(n + " order(s)");
                });
    }
}
