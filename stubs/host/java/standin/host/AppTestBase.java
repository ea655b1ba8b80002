// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import standin.server.ServerStandIn;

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
 * set in @BeforeClass (or already by the launcher). The server starts once per JVM (per sandbox)
 * and keeps running; its state carries over from test to test, the list of requests it received
 * is cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {
        TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class,
        TabShadows.RealActivityGroup.class,
        TabShadows.RealTabActivity.class,
        TabShadows.ChildActivities.class })
public abstract class AppTestBase {

    /** The app's server setting (AppConfig.SERVER_SETTING): every server URL is pointed at it. */
    public static final String SERVER_SETTING = "qd.server";

    private static ServerStandIn started;

    /** The server stand-in the app talks to. */
    protected ServerStandIn server;

    /** Drives the app's activities. */
    protected Host host;

    @BeforeClass
    public static void pointAppAtServer() {
        serverAddress();
    }

    @Before
    public void startServerAndHost() {
        server = server();
        server.clearRequests();
        host = new Host();
    }

    /** "http://127.0.0.1:PORT" of the server setting; a free port is chosen and set when it is unset. */
    public static synchronized String serverAddress() {
        String address = System.getProperty(SERVER_SETTING);
        if (address == null) {
            address = "http://127.0.0.1:" + freePort();
            System.setProperty(SERVER_SETTING, address);
        }
        return address;
    }

    /** The server stand-in on the setting's port, started on first use. */
    public static synchronized ServerStandIn server() {
        if (started == null) {
            try {
                started = ServerStandIn.start(URI.create(serverAddress()).getPort());
            } catch (IOException e) {
                throw new UncheckedIOException("cannot start the server stand-in at " + serverAddress(), e);
            }
        }
        return started;
    }

    /** A port on 127.0.0.1 that is free now. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
