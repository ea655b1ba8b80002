// Host side (stand-in for the bank, the printers and the phone's Bluetooth pairing), written for
// this project.
package standin.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.BtDevice;
import standin.Readers;
import standin.server.Bank;
import standin.server.BankCard;
import standin.server.Order;
import standin.server.Payments;
import standin.server.State;

/**
 * Card payments for the launcher: the bank's card accounts, a lost bank answer (which leaves a
 * reversal pending), the orders and payments on the server, the phone paired with the Bluetooth
 * printers, and what the printers printed.
 */
public final class PaymentCommands {

    private PaymentCommands() {
    }

    /** Adds the verbs bank, payments, pair and printed to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("bank", "bank [PAN [balance FEN] [status normal|restricted|expired] [pin PIN]] | bank lose",
                "the bank's card accounts (shown; or one set up: balance in fen, status, PIN; opened when new);"
                        + " bank lose: the next purchase is charged but its answer never reaches the app (a reversal stays pending)",
                args -> bank(app.server.state(), args, out));
        app.command("payments", "payments", "the orders on the server (status, payment, remark, signature) and the pending reversals",
                args -> orders(app.server.state(), out));
        app.command("pair", "pair", "turns the phone's Bluetooth on and pairs it with the bonded printers near it (QSprinter …)",
                args -> out.println("paired: " + pair()));
        app.command("printed", "printed", "what the printers printed: the Itron (5) and Newland (6) built-in ones, the Bluetooth one",
                args -> printed(out));
    }

    private static void bank(State state, String args, PrintStream out) {
        String[] p = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        Bank bank = state.bank();
        if (p.length == 1 && p[0].equals("lose")) {
            bank.loseNextAnswer();
            out.println("the bank's next purchase answer will be lost");
            return;
        }
        if (p.length > 0) {
            BankCard card = bank.card(p[0]);
            if (card == null) {
                card = bank.open(p[0], "123456", 0);
            }
            for (int i = 1; i + 1 < p.length; i += 2) {
                switch (p[i]) {
                    case "balance":
                        card.setBalance(Long.parseLong(p[i + 1]));
                        break;
                    case "status":
                        card.setStatus(p[i + 1]);
                        break;
                    case "pin":
                        card.setPin(p[i + 1]);
                        break;
                    default:
                        throw new IllegalArgumentException("bank PAN [balance FEN] [status S] [pin PIN]");
                }
            }
        }
        for (BankCard card : bank.cards()) {
            if (p.length == 0 || card.pan().equals(p[0])) {
                out.println("  " + card.pan() + " PIN " + card.pin() + " balance " + card.balance() + " " + card.status());
            }
        }
    }

    private static void orders(State state, PrintStream out) {
        for (Order o : state.orders().orders()) {
            out.println("  " + o + (o.remark().isEmpty() ? "" : " remark \"" + o.remark() + "\"")
                    + (o.signImage() == null ? "" : " signed (" + o.signImage().length + " bytes)"));
        }
        for (Payments.Reversal r : state.payments().pending()) {
            out.println("  pending " + r);
        }
    }

    /**
     * The phone as its owner set it up: Bluetooth on, paired with the printers of
     * {@link Readers#bluetooth} that are bonded. Returns their names.
     */
    public static Set<String> pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        Set<String> names = new LinkedHashSet<String>();
        for (BtDevice d : Readers.bluetooth) {
            if (!d.reader && d.bonded) {
                BluetoothDevice device = adapter.getRemoteDevice(d.mac);
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(d.name);
                bonded.add(device);
                names.add(d.name);
            }
        }
        // Bonding is only recorded on the Robolectric shadow, with no pairing exchange.
        // getBondedDevices then returns exactly these devices, and each one's getName gives the
        // name set on its shadow above.
        shadow.setBondedDevices(bonded);
        return names;
    }

    private static void printed(PrintStream out) {
        out.println("Itron printer (5):");
        for (String line : Readers.itronPrinted) {
            out.println("  " + line);
        }
        out.println("Newland printer (6):");
        for (String line : Readers.newlandPrinted) {
            out.println("  " + line);
        }
        out.println("Bluetooth printer:");
        for (String text : Readers.btPrinted) {
            out.print(text.endsWith("\n") ? text : text + "\n");
        }
    }
}
