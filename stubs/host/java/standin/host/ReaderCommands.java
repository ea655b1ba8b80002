// Host side (stand-in for the Android system and the devices around the phone), written for this
// project.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;

import java.io.PrintStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.BtDevice;
import standin.Card;
import standin.Readers;
import standin.audio.AudioReader;
import standin.server.Device;
import standin.server.Operator;
import standin.server.ServerStandIn;

/**
 * The card readers around the phone, for the launcher and the tests: the card presented, whether a
 * reader is there, how the next read ends, the logged-in operator's device on the server, and the
 * headset jack (ACTION_HEADSET_PLUG, as the system sends it when a jack reader goes in or out).
 */
public final class ReaderCommands {

    private ReaderCommands() {
    }

    /** Adds the verbs card, read, reader, device, plug, unplug and pause to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("card", "card magnetic|ic PAN [PIN|none] | card none",
                "the card the cardholder presents (track 2 = PAN D3012201…, a magnetic card also has track 3)"
                        + " and the PIN typed (none: never typed, the PIN entry times out); card none: no card",
                args -> {
                    card(args);
                    out.println(status(app.host).split("\n")[0]);
                });
        app.command("read", "read card [MS]|timeout|cancel|bad",
                "how the next card read ends (card: the card is presented, on the audio-jack reader 2 MS ms after"
                        + " the command, from now on; bad: an unreadable swipe)",
                args -> {
                    String[] p = args.trim().split("\\s+");
                    Readers.next = outcome(p[0]);
                    if (p.length > 1 && Readers.next == Readers.Outcome.CARD) {
                        AudioReader.cardDelayMs = Long.parseLong(p[1]);
                    }
                    out.println("next read: " + Readers.next + " (reader 2 reads a card after "
                            + AudioReader.cardDelayMs + " ms)");
                });
        app.command("reader", "reader [present|absent]",
                "whether the readers are there: the audio-jack readers (2, 3, 5) answer, the Bluetooth readers (4, 6) are in"
                        + " range; without a word: the readers and the PSAM number and SN the shown screen holds",
                args -> {
                    if (!args.isEmpty()) {
                        setPresent(parse(args, "present", "absent"));
                    }
                    out.println(status(app.host));
                });
        app.command("device", "device 2|3|4|5|6 [MAC]",
                "sets the logged-in operator's last device on the server (4, 6: Bluetooth, MAC default the Newland reader of that model)",
                args -> {
                    String[] p = args.split("\\s+");
                    String account = loggedIn(app.host);
                    Device d = setDevice(app.server, account, p[0], p.length > 1 ? p[1] : null);
                    out.println(account + ": " + d);
                });
        app.command("plug", "plug", "plugs the audio-jack reader in (the system's headset broadcast, state 1)",
                args -> {
                    plug(app.host, true);
                    app.host.waitIdle();
                });
        app.command("unplug", "unplug", "pulls the audio-jack reader out (it stops answering; headset broadcast, state 0)",
                args -> {
                    plug(app.host, false);
                    app.host.waitIdle();
                });
        app.command("pause", "pause MS", "lets the app run MS milliseconds of real time (card reads, a practice's seconds)",
                args -> pause(app.host, Long.parseLong(args.trim())));
    }

    private static String status(Host host) {
        StringBuilder sb = new StringBuilder();
        Card card = Readers.card;
        sb.append("card ").append(card == null ? "none" : (card.ic ? "ic " : "magnetic ") + card.pan)
                .append(", PIN ").append(Readers.pin == null ? "never typed" : Readers.pin)
                .append(", next read ").append(Readers.next).append('\n');
        sb.append("reader 2 ").append(AudioReader.present ? "plugged in" : "absent")
                .append(" (PSAM ").append(AudioReader.psamNo).append(", SN ").append(AudioReader.serialNo).append(")\n");
        sb.append("reader 3/5 ").append(Readers.itronPresent ? "plugged in" : "absent")
                .append(" (PSAM ").append(Readers.itronPsamNo).append(")\n");
        for (BtDevice d : Readers.bluetooth) {
            if (d.reader) {
                sb.append("reader 4/6 ").append(d).append(d.inRange ? " in range" : " out of range")
                        .append(" (CSN ").append(d.csn).append(", SN ").append(d.sn).append(")\n");
            }
        }
        Activity shown = host.current();
        Serializable w = shown == null ? null : shown.getIntent().getSerializableExtra("WAYBILL_INFO");
        if (w instanceof WayBillInfo) {
            sb.append("shown screen's waybill: PSAM_NO ").append(((WayBillInfo) w).getPsamNo())
                    .append(", SN ").append(((WayBillInfo) w).getSN());
        }
        return sb.toString().trim();
    }

    /** Sets {@link Readers#card} (and {@link Readers#pin}) from "magnetic|ic PAN [PIN|none]" or "none". */
    public static Card card(String args) {
        String[] p = args.trim().split("\\s+");
        if (p[0].equals("none")) {
            Readers.card = null;
            return null;
        }
        if (p.length < 2 || !p[1].matches("\\d{12,19}")) {
            throw new IllegalArgumentException("card magnetic|ic PAN [PIN|none]");
        }
        String pan = p[1];
        String track2 = pan + "D30122010000000000";
        Card card;
        if (p[0].equals("ic")) {
            card = Card.ic(track2);
        } else if (p[0].equals("magnetic")) {
            card = Card.magnetic(track2, "99" + pan + "D1561560000000000000003000000114000030122D000000000000D00000000");
        } else {
            throw new IllegalArgumentException("card magnetic|ic PAN [PIN|none]");
        }
        if (p.length > 2) {
            Readers.pin = p[2].equals("none") ? null : p[2];
        }
        Readers.card = card;
        return card;
    }

    private static Readers.Outcome outcome(String args) {
        switch (args.trim()) {
            case "card":
                return Readers.Outcome.CARD;
            case "timeout":
                return Readers.Outcome.TIMEOUT;
            case "cancel":
                return Readers.Outcome.CANCEL;
            case "bad":
                return Readers.Outcome.BAD_SWIPE;
            default:
                throw new IllegalArgumentException("read card|timeout|cancel|bad");
        }
    }

    private static boolean parse(String args, String yes, String no) {
        if (args.trim().equals(yes)) {
            return true;
        }
        if (args.trim().equals(no)) {
            return false;
        }
        throw new IllegalArgumentException(yes + "|" + no);
    }

    /** Every reader there (or none): the audio-jack reader, the Itron reader, the Bluetooth readers. */
    public static void setPresent(boolean present) {
        AudioReader.present = present;
        Readers.itronPresent = present;
        for (BtDevice d : Readers.bluetooth) {
            if (d.reader) {
                d.inRange = present;
            }
        }
    }

    /**
     * Stores device n as the operator's last device on the server (DEVICE_LAST_USE_QUERY gives it
     * back): 4 and 6 over Bluetooth to mac (null: the ME30 / ME31 of Readers.bluetooth, else the first reader),
     * the others wired.
     */
    public static Device setDevice(ServerStandIn server, String account, String n, String mac) {
        Operator operator = server.state().operator(account);
        if (operator == null) {
            throw new IllegalArgumentException("no operator " + account + " on the server");
        }
        boolean bluetooth = n.equals("4") || n.equals("6");
        if (bluetooth && mac == null) {
            for (BtDevice d : Readers.bluetooth) {
                if (d.reader && (mac == null || d.name.contains(n.equals("4") ? "ME30" : "ME31"))) {
                    mac = d.mac;
                }
            }
        }
        Device device = new Device(n, bluetooth ? "1" : "0", bluetooth && mac != null ? mac.toUpperCase(Locale.ROOT) : "");
        synchronized (server.state()) {
            operator.setLastDevice(device);
        }
        return device;
    }

    /** The account of the operator logged in: the mobile of a WAYBILL_INFO on the activity stack. */
    static String loggedIn(Host host) {
        for (Activity a : host.activities()) {
            Serializable w = a.getIntent().getSerializableExtra("WAYBILL_INFO");
            if (w instanceof WayBillInfo && ((WayBillInfo) w).getMobile() != null) {
                return ((WayBillInfo) w).getMobile();
            }
        }
        throw new IllegalStateException("nobody is logged in");
    }

    /**
     * The audio-jack reader goes in (or out): it answers (or not) and the system broadcasts
     * ACTION_HEADSET_PLUG with state 1 (0).
     */
    public static void plug(Host host, boolean in) {
        AudioReader.present = in;
        Readers.itronPresent = in;
        // This goes out as an ordinary broadcast. On a device the system's ACTION_HEADSET_PLUG is
        // sticky, so there a receiver registered later still gets the last jack state; here it
        // does not.
        host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0)
                .putExtra("name", "h2w").putExtra("microphone", 1));
        host.settle();
    }

    /** Lets real time pass (as {@link #pause}) until done holds or timeoutMs ran out; returns done. */
    public static boolean until(Host host, long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            pause(host, 50);
        }
        return true;
    }

    /** Lets ms of real time pass with the main looper following it, carrying out what the app does. */
    public static void pause(Host host, long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000L;
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last) / 1000000L));
            last += (now - last) / 1000000L * 1000000L;
            host.settle();
        }
    }
}
