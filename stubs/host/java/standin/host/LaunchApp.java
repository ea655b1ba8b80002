// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.ServerStandIn;

/**
 * The app for a person at the terminal (started by {@link Launcher}; not a test: the name is
 * outside Surefire's patterns). Grants the manifest's permissions, starts the launcher activity,
 * then reads commands from standard input until "quit" or end of input and prints what each did.
 *
 * The commands are a table from verb to handler; more are added with {@link #command} in
 * {@link #commands()} (e.g. device and server events).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /** The server stand-in the app talks to. */
    ServerStandIn server;
    /** Drives the app's activities. */
    Host host;

    /** A command's handler; args is the rest of the line after the verb (trimmed, maybe empty). */
    public interface Command {
        void run(String args) throws Exception;
    }

    private static final class Verb {
        final String usage;
        final String help;
        final Command command;

        Verb(String usage, String help, Command command) {
            this.usage = usage;
            this.help = help;
            this.command = command;
        }
    }

    /** Where "shot NAME" puts a picture when NAME has no directory. */
    static final File SCREENSHOTS = new File("target/screenshots");

    private final Map<String, Verb> table = new LinkedHashMap<>();
    private final PrintStream out = System.out;
    private boolean autoWait = true;
    private int toastsSeen;
    private int shots;
    private Activity lastShown;

    /** Adds (or replaces) a verb of the command table. */
    public void command(String verb, String usage, String help, Command command) {
        table.put(verb, new Verb(usage, help, command));
    }

    /** The command table; each *Commands class adds its verbs here. */
    protected void commands() {
        command("show", "show", "the screen as a view tree (ids, classes, texts), windows in front, the latest toast",
                args -> out.print(host.dump()));
        command("type", "type ID TEXT", "types TEXT into the field with R.id name ID",
                args -> {
                    String[] p = args.split("\\s+", 2);
                    host.type(p[0], p.length > 1 ? p[1] : "");
                    afterAction();
                });
        command("click", "click ID_OR_TEXT", "taps the shown view with that R.id name, or else the one showing that text (a hidden one is refused)",
                args -> {
                    host.click(args);
                    afterAction();
                });
        command("back", "back", "presses Back (a dialog or popup in front gets it first)",
                args -> {
                    host.back();
                    afterAction();
                });
        command("wait", "wait", "waits until the app is idle (requests answered, nothing due on the main looper)",
                args -> out.println(host.waitIdle() ? "idle" : "still busy"));
        command("advance", "advance MS", "moves the app's clock on by MS milliseconds (timers, countdowns)",
                args -> host.advance(Long.parseLong(args.trim())));
        command("shot", "shot [FILE]", "saves a PNG of the screen (under target/screenshots/ unless FILE has a directory)",
                args -> shot(args));
        command("start", "start CLASS [KEY=VALUE ...] [+waybill]",
                "starts an activity as another app would (CLASS may start with '.'), with string extras;"
                        + " +waybill hands on the shown screen's WAYBILL_INFO",
                args -> {
                    host.start(intent(args));
                    afterAction();
                });
        command("stack", "stack", "the activity stack, bottom first",
                args -> {
                    for (Activity a : host.activities()) {
                        out.println("  " + a.getClass().getName());
                    }
                });
        command("auto", "auto on|off", "whether click, type, back and start wait for the app to be idle (on at start)",
                args -> {
                    autoWait = !"off".equals(args.trim());
                    out.println("auto wait " + (autoWait ? "on" : "off"));
                });
        final int[] requestsSeen = { 0 };
        command("requests", "requests", "what the server stand-in received since the last \"requests\" (path, ACTION_NAME, body -> reply code;"
                + " an upload: each part's name and size)",
                args -> {
                    List<?> all = server.requests();
                    for (Object r : all.subList(Math.min(requestsSeen[0], all.size()), all.size())) {
                        out.println("  " + r);
                    }
                    if (all.size() <= requestsSeen[0]) {
                        out.println("  (none)");
                    }
                    requestsSeen[0] = all.size();
                });
        ReaderCommands.add(this, out);
        PaymentCommands.add(this, out);
        CertCommands.add(this, out);
        MerchantCommands.add(this, out);
        QrCommands.add(this, out);
        RecordsCommands.add(this, out);
        OtherAppCommands.add(this, out);
        ToolsCommands.add(this, out);
        ThirdPartyCommands.add(this, out);
        command("help", "help", "this list",
                args -> {
                    for (Verb v : table.values()) {
                        out.printf("  %-40s %s%n", v.usage, v.help);
                    }
                    out.printf("  %-40s %s%n", "quit", "ends the session");
                });
    }

    @Test
    public void run() throws Exception {
        server = Launcher.server();
        host = new Host();
        commands();
        grantPermissions();
        host.start();
        host.waitIdle();
        report();
        out.println("(server stand-in at " + server.baseUrl() + "; type help for the commands)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        while (true) {
            if (!echo) {
                out.print("> ");
                out.flush();
            }
            String line = in.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            String[] parts = line.split("\\s+", 2);
            String verb = parts[0];
            String args = parts.length > 1 ? parts[1].trim() : "";
            if (verb.equals("quit") || verb.equals("exit")) {
                break;
            }
            Verb v = table.get(verb);
            if (v == null) {
                out.println("unknown command \"" + verb + "\" (help lists them)");
                continue;
            }
            try {
                v.command.run(args);
            } catch (Throwable t) {
                out.println("error: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.cylalix.")) {
                        out.println("    at " + e);
                    }
                }
                if (t.getCause() != null) {
                    out.println("  caused by " + t.getCause());
                }
            }
            report();
        }
        out.println("bye");
        out.flush();
    }

    /** As a user would on a device: every permission the manifest asks for is granted. */
    private void grantPermissions() throws PackageManager.NameNotFoundException {
        PackageInfo info = host.app().getPackageManager().getPackageInfo(host.app().getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null && info.requestedPermissions.length > 0) {
            // Robolectric's shadow grants the whole list at once, with no prompt and no way to
            // refuse. On a device the user can deny a runtime permission, so code paths the app
            // takes after a refusal never run here.
            shadowOf(host.app()).grantPermissions(info.requestedPermissions);
        }
    }

    private void afterAction() {
        if (autoWait && !host.waitIdle()) {
            out.println("(the app is still busy)");
        }
    }

    /** Prints what the host did since the last report, new toasts, and the screen now shown. */
    private void report() {
        for (String e : host.takeEvents()) {
            out.println("  * " + e);
        }
        List<String> toasts = host.toasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.println("  toast: " + toasts.get(i));
        }
        toastsSeen = toasts.size();
        Activity shown = host.current();
        if (shown != lastShown) {
            out.println("  now: " + (shown == null ? "(no activity: the app has ended)" : shown.getClass().getSimpleName()
                    + (shown != host.top() ? " (tab of " + host.top().getClass().getSimpleName() + ")" : "")));
            lastShown = shown;
        }
        out.flush();
    }

    private void shot(String args) {
        String name = args.isEmpty() ? "shot-" + (++shots) + ".png" : args;
        File file = new File(name);
        if (file.getParentFile() == null) {
            file = new File(SCREENSHOTS, name);
        }
        host.screenshot(file);
        out.println("saved " + file.getAbsolutePath());
    }

    private Intent intent(String args) {
        List<String> words = words(args);
        if (words.isEmpty()) {
            throw new IllegalArgumentException("start CLASS [KEY=VALUE ...] [+waybill]");
        }
        String cls = words.get(0);
        String pkg = host.app().getPackageName();
        if (cls.startsWith(".")) {
            cls = pkg + cls;
        }
        Intent intent = new Intent().setClassName(pkg, cls);
        for (String w : words.subList(1, words.size())) {
            if (w.equals("+waybill")) {
                Activity shown = host.current();
                Serializable waybill = shown == null ? null : shown.getIntent().getSerializableExtra("WAYBILL_INFO");
                if (waybill == null) {
                    throw new IllegalStateException("the shown screen has no WAYBILL_INFO");
                }
                intent.putExtra("WAYBILL_INFO", waybill);
            } else {
                int eq = w.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("not KEY=VALUE: " + w);
                }
                // Each extra goes in as a String. A screen that reads an int or boolean extra
                // under that key gets the getter's default value, while another app on a device
                // could send any type.
                intent.putExtra(w.substring(0, eq), w.substring(eq + 1));
            }
        }
        return intent;
    }

    /** Splits on blanks; "double quotes" keep blanks (KEY="two words"). */
    private static List<String> words(String s) {
        List<String> list = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    list.add(w.toString());
                    w.setLength(0);
                    any = false;
                }
            } else {
                w.append(c);
                any = true;
            }
        }
        if (any) {
            list.add(w.toString());
        }
        return list;
    }
}
