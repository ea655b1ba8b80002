// Test fixture (JUnit): the base of the tests that run the app under Robolectric, written for this project.
package standin.host;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.Device;
import standin.server.Merchant;
import standin.server.Net;
import standin.server.Operator;
import standin.server.ServerStandIn;
import standin.server.State;

/**
 * Base of the tests that run the app: the app's server setting points at the server stand-in,
 * which runs inside the Robolectric sandbox (so a test reaches its state with the same classes),
 * and {@link #host} drives the activities. A test starts the app itself:
 * <pre>
 *   public class LoginTest extends AppTestBase {
 *       &#64;Test public void logsIn() {
 *           host.start();
 *           host.type("account", "13800000001");
 *           host.click("login_btn");
 *           host.waitIdle();
 *           ...server.actions()...
 *       }
 *   }
 * </pre>
 * The Application (AppConfig.onCreate) reads the setting before any @Before method runs, so it is
 * set in @BeforeClass. The server starts once per JVM (per sandbox) and keeps running
 * ({@link Launcher#server}); its state carries over from test to test, the list of requests it
 * received is cleared before each test. The host's shadows (TabShadows, the readers' and radio's)
 * are registered in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /** The server stand-in the app talks to. */
    protected ServerStandIn server;

    /** Drives the app's activities. */
    protected Host host;

    @BeforeClass
    public static void pointAppAtServer() {
        Launcher.serverAddress();
    }

    @Before
    public void startServerAndHost() {
        server = Launcher.server();
        // Only the request log is cleared; the server's state is not reset. A test that needs an
        // operator nobody has used yet takes one from newStoreManager.
        server.clearRequests();
        host = new Host();
    }

    /** Logs in on the login screen shown, as a person types and taps, and waits until the app is idle. */
    protected void login(String account, String password) {
        host.type("acount_edit", account);
        host.type("password_edit", password);
        host.click("login_btn");
        host.waitIdle();
    }

    /** Keys an amount in fen (e.g. "1234" = ￥12.34) in on the swipe tab's keypad. */
    protected void keyIn(String fen) {
        // Each character picks KEYPAD[c - '0'], so "105" taps one, zero, five (￥1.05). Any
        // character other than a digit gives an index outside 0..9 and throws
        // ArrayIndexOutOfBoundsException.
        for (char c : fen.toCharArray()) {
            host.click(KEYPAD[c - '0']);
        }
    }

    /**
     * Indexed by digit: entry d is the view id of the key for d.
     */
    private static final String[] KEYPAD = { "input_zero_layout", "input_one_layout", "input_two_layout",
            "input_three_layout", "input_four_layout", "input_five_layout", "input_six_layout",
            "input_seven_layout", "input_eight_layout", "input_nine_layout" };

    /**
     * Lets the app run (real time: card reads, the bank) until the screen shown is a {@code cls},
     * at most 20 s; fails with the screen shown otherwise.
     */
    protected <T extends Activity> T waitFor(Class<T> cls) {
        // The deadline is wall-clock time, so the 20 s cover card reads and network replies that
        // run in real time. Each waitIdle lets the app move on once before the screen is checked
        // again.
        long end = System.currentTimeMillis() + 20000;
        while (!cls.isInstance(host.current()) && System.currentTimeMillis() < end) {
            host.waitIdle();
        }
        // Checked again after the loop, so a screen that appears on the last pass still counts.
        if (!cls.isInstance(host.current())) {
            // The message lists the activity shown and the toasts, so a failure shows where the
            // app stopped.
            throw new AssertionError("expected " + cls.getSimpleName() + ", shown: " + host.current()
                    + ", toasts " + host.toasts());
        }
        return cls.cast(host.current());
    }

    /**
     * A new merchant (ids one above the largest) with one outlet and its store manager, who may
     * undo, uses the audio-jack reader 2 and has taken no payment yet; returns the manager's
     * account (password abc12345).
     */
    protected String newStoreManager() {
        State s = server.state();
        // The three maxima and the insert all happen while the State's monitor is held. The new
        // ids therefore stay one above the largest, as long as the other writers of the State lock
        // it as well.
        synchronized (s) {
            // Ids are parsed as numbers. With no entries the maxima stay 0 and the new ids are 1.
            long m = 0, n = 0, o = 0;
            for (Merchant x : s.merchants()) {
                m = Math.max(m, Long.parseLong(x.merId()));
            }
            for (Net x : s.nets()) {
                n = Math.max(n, Long.parseLong(x.netId()));
            }
            for (Operator x : s.operators()) {
                o = Math.max(o, Long.parseLong(x.operatorId()));
            }
            // Operator number o + 1 is padded to 8 digits after 136. With o = 41 the account is
            // 13600000042, an 11-character string.
            String account = String.format("136%08d", o + 1);
            // The merchant's first two arguments both get m + 1, and its name carries the same
            // number, e.g. 测试商户7 for m = 6.
            Merchant merchant = new Merchant(String.valueOf(m + 1), String.valueOf(m + 1), "测试商户" + (m + 1),
                    "测试商户", "中国银联", "0");
            // The outlet belongs to the new merchant through merchant.merId().
            Net net = new Net(String.valueOf(n + 1), "测试网点", merchant.merId(), "2,3,4,5,6", "0");
            // One call adds the merchant, the outlet and the operator together. The operator
            // points at the same merId and netId, and o + 1 is passed to it twice.
            s.addMerchant(merchant, net, new Operator(account, "abc12345", "测试店长", "1", String.valueOf(o + 1),
                    String.valueOf(o + 1), merchant.merId(), net.netId(), "1", new Device("2", "0", "")));
            return account;
        }
    }
}
