// Host side (stand-in for the phone's package installer, the other apps behind the catalogue and
// their servers' events), written for this project.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.server.Catalogue;
import standin.server.Mall;
import standin.server.Operator;
import standin.server.State;

/**
 * The Tools tab's world, for the launcher and the tests: the apps installed on the phone (the
 * package installer), the catalogue on the server, the other apps' orders and the bills the bill
 * app hands to the app, the payment server's records, and a tap on a link inside a text.
 */
public final class ToolsCommands {

    /** The phone top-up app: its orders are paid in PayConfirmActivity. */
    public static final String RECHARGE_APP = "201";
    /** The bill app (com.example.lifepay) opens these screens with the bill (the xml extra). */
    public static final String WATER_SCREEN = "com.cylalix.qd.plugin_jlsb.home.tools.PayLastConfirmShuiHubeiActivity";
    public static final String POWER_SCREEN = "com.cylalix.qd.plugin_jlsb.home.tools.PayLastConfirmDianHubeiActivity";

    private ToolsCommands() {
    }

    /** Adds the verbs install, uninstall, catalogue, app-order, bill, trades and link to the launcher. */
    static void add(final LaunchApp app, final PrintStream out) {
        app.command("install", "install [PKG VERSION]",
                "the package installer installs PKG at VERSION (versionCode); without words: the package the app"
                        + " downloaded and last asked to install (its install intent)",
                args -> {
                    String[] p = args.trim().split("\\s+");
                    PackageInfo info = args.trim().isEmpty() ? installDownloaded(app.host)
                            : install(p[0], Integer.parseInt(p[1]));
                    out.println("installed " + info.packageName + " version " + info.versionCode);
                });
        app.command("uninstall", "uninstall PKG", "removes an app from the phone",
                args -> {
                    // A real uninstall asks the user to confirm first; this one removes the
                    // package at once.
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(args.trim());
                    out.println("removed " + args.trim());
                });
        app.command("catalogue", "catalogue [publish | app PKG VERSION]",
                "the service catalogue on the server (version, businesses in grid order); publish: a new version of the"
                        + " list; app: another app's new version (the Tools tab reads the catalogue when it opens)",
                args -> catalogue(app.server.state().catalogue(), args, out));
        app.command("app-order", "app-order [FEN [MINUTES]] | app-order close|expire PAY_ORDER_ID",
                "the phone top-up app places an order for the logged-in operator (default 4980 fen, 30 minutes to pay,"
                        + " 0: no limit) and prints its PAY_ORDER_ID, which it then hands to"
                        + " start .home.tools.PayConfirmActivity ORDER_ID=… APP_ID=201; close / expire: the app closes it,"
                        + " its time runs out",
                args -> appOrder(app, args, out));
        app.command("bill", "bill water|power [PAY_ID|new]",
                "the bill app queries the account (default the seeded one; new: a new account owing the same) and opens"
                        + " the app's confirm screen with the answer (the xml extra)",
                args -> {
                    String[] p = args.trim().split("\\s+");
                    app.host.start(bill(app.server.state(), p[0], p.length > 1 ? p[1] : null));
                    app.host.waitIdle();
                });
        app.command("trades", "trades",
                "the payment server's records: the other apps' orders, trades (repayments, bills), saved cards, bills",
                args -> trades(app.server.state(), out));
        app.command("link", "link ID", "taps the link inside the text of the view ID (e.g. link note on the repayment screen)",
                args -> {
                    link(app.host, args.trim());
                    app.host.waitIdle();
                });
    }

    // ---------------------------------------------------------------- the phone's apps

    /** Installs pkg at versionCode, as the package installer does. */
    public static PackageInfo install(String pkg, int versionCode) {
        // Unlike the real installer, this installs at once, with no confirmation from the user,
        // and it does not refuse a lower versionCode than the one installed. The versionName is
        // made up as versionCode plus ".0" rather than read from the package's manifest.
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /** Installs the package of an install intent (ACTION_VIEW of a downloaded package file). */
    public static PackageInfo install(Intent intent) throws Exception {
        if (intent.getData() == null || !"application/vnd.android.package-archive".equals(intent.getType())) {
            throw new IllegalArgumentException("not an install intent: " + intent);
        }
        // The real installer parses the package's manifest and checks its signature. Here the
        // package name and versionCode come from a properties entry in the archive, and no
        // signature is checked.
        try (ZipFile zip = new ZipFile(new File(intent.getData().getPath()))) {
            ZipEntry entry = zip.getEntry(Catalogue.PACKAGE_ENTRY);
            if (entry == null) {
                throw new IllegalArgumentException("not a package: " + intent.getData());
            }
            Properties p = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                p.load(in);
            }
            return install(p.getProperty("package"), Integer.parseInt(p.getProperty("versionCode")));
        }
    }

    private static PackageInfo installDownloaded(Host host) throws Exception {
        List<Intent> external = host.externalIntents();
        for (int i = external.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_VIEW.equals(external.get(i).getAction())
                    && "application/vnd.android.package-archive".equals(external.get(i).getType())) {
                return install(external.get(i));
            }
        }
        throw new IllegalStateException("the app asked to install nothing yet");
    }

    /** The versionCode of pkg on the phone, -1 if not installed. */
    public static int installedVersion(String pkg) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- the server

    private static void catalogue(Catalogue catalogue, String args, PrintStream out) throws Exception {
        String[] p = args.trim().split("\\s+");
        if (p[0].equals("publish")) {
            out.println("published version " + catalogue.publish());
        } else if (p[0].equals("app") && p.length == 3) {
            if (catalogue.publishApp(p[1], Integer.parseInt(p[2])) == 0) {
                throw new IllegalArgumentException("the catalogue has no business of another app " + p[1]);
            }
        } else if (!args.trim().isEmpty()) {
            throw new IllegalArgumentException("catalogue [publish | app PKG VERSION]");
        }
        out.println("version " + catalogue.version() + " (grid: 0 余额查询, 1 刷卡练习, then)");
        int position = 2;
        for (String[] b : catalogue.businesses()) {
            int installed = installedVersion(b[2]);
            out.println("  " + position++ + " " + b[0] + " " + b[1] + " " + b[2] + " " + b[3] + " version " + b[4]
                    + (b[2].startsWith(RuntimeEnvironment.getApplication().getPackageName()) ? ""
                            : installed < 0 ? " (not installed)" : " (installed: " + installed + ")"));
        }
    }

    /** The top-up app's order for the operator: fen, minutes to pay (0: no limit). */
    public static Mall.AppOrder placeOrder(State state, String account, long fen, int minutes) {
        Operator operator = state.operator(account);
        if (operator == null) {
            throw new IllegalArgumentException("no operator " + account);
        }
        String face = String.valueOf((fen + 99) / 100);
        return state.mall().placeOrder(operator, RECHARGE_APP, account, face, fen, minutes);
    }

    private static void appOrder(LaunchApp app, String args, PrintStream out) {
        String[] p = args.trim().split("\\s+");
        Mall.Book mall = app.server.state().mall();
        if (p[0].equals("close") || p[0].equals("expire")) {
            Mall.AppOrder o = p.length > 1 ? mall.order(p[1]) : null;
            if (o == null) {
                throw new IllegalArgumentException("no app order " + (p.length > 1 ? p[1] : ""));
            }
            if (p[0].equals("close")) {
                mall.close(o);
            } else {
                mall.expire(o);
            }
            out.println("  " + o);
            return;
        }
        long fen = p[0].isEmpty() ? 4980 : Long.parseLong(p[0]);
        int minutes = p.length > 1 ? Integer.parseInt(p[1]) : 30;
        Mall.AppOrder o = placeOrder(app.server.state(), ReaderCommands.loggedIn(app.host), fen, minutes);
        out.println("  " + o);
        out.println("  PAY_ORDER_ID " + o.payOrderId() + ": start .home.tools.PayConfirmActivity ORDER_ID="
                + o.payOrderId() + " APP_ID=" + o.appId());
    }

    /**
     * The bill app's intent for a water (or power) account: its query's answer as the xml extra.
     * payId null: the seeded account; "new": a new account owing the same.
     */
    public static Intent bill(State state, String kind, String payId) {
        boolean water = kind.equals("water");
        if (!water && !kind.equals("power")) {
            throw new IllegalArgumentException("bill water|power [PAY_ID|new]");
        }
        Mall.Book mall = state.mall();
        if ("new".equals(payId)) {
            payId = mall.newBill(water).payId();
        } else if (payId == null) {
            for (Mall.Bill b : mall.bills()) {
                if (b.water() == water && payId == null) {
                    payId = b.payId();
                }
            }
        }
        String xml = mall.billXml(payId);
        if (xml == null) {
            throw new IllegalStateException("account " + payId + ": unknown or nothing owed");
        }
        return new Intent().setClassName(RuntimeEnvironment.getApplication().getPackageName(),
                water ? WATER_SCREEN : POWER_SCREEN).putExtra("xml", xml);
    }

    private static void trades(State state, PrintStream out) {
        Mall.Book mall = state.mall();
        for (Operator o : state.operators()) {
            StringBuilder sb = new StringBuilder();
            for (Mall.AppOrder a : mall.orders()) {
                if (a.order().operator() == o) {
                    sb.append("    ").append(a).append('\n');
                }
            }
            for (Mall.SavedCard c : mall.cards(o.userId())) {
                sb.append("    ").append(c).append('\n');
            }
            if (sb.length() > 0) {
                out.print("  " + o.accountCode() + " (USER_ID " + o.userId() + "):\n" + sb);
            }
        }
        for (Mall.Trade t : mall.trades()) {
            out.println("  " + t);
        }
        for (Mall.Bill b : mall.bills()) {
            out.println("  " + b);
        }
    }

    // ---------------------------------------------------------------- a finger on a link

    /** Taps the first link (ClickableSpan) in the text of the view idName, as LinkMovementMethod does. */
    public static void link(Host host, String idName) {
        View v = host.find(idName);
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) {
            throw new IllegalArgumentException("no text with a link: " + idName);
        }
        Spanned text = (Spanned) ((TextView) v).getText();
        // LinkMovementMethod taps the span under the touch point, and only when the TextView has
        // that movement method set. Here the first ClickableSpan in the text is always tapped, and
        // the movement method is not checked.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        if (links.length == 0) {
            throw new IllegalArgumentException("no link in " + idName);
        }
        links[0].onClick(v);
        host.settle();
    }
}
