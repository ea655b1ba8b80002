// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import com.cylalix.qd.plugin_jlsb.AppConfig;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import standin.server.ServerStandIn;

/**
 * Starts the app for a person at the terminal: {@code mvn -q test-compile exec:java}, then type
 * commands (help lists them). Points the app at a server stand-in on a free 127.0.0.1 port and
 * runs {@link LaunchApp} under Robolectric.
 */
public final class Launcher {

    private static ServerStandIn server;

    private Launcher() {
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        serverAddress();
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        // Robolectric leaves a non-daemon main thread running: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** "http://127.0.0.1:PORT" of the app's server setting; a free port is chosen and set when it is unset. */
    public static synchronized String serverAddress() {
        String address = System.getProperty(AppConfig.SERVER_SETTING);
        if (address == null) {
            address = "http://127.0.0.1:" + freePort();
            System.setProperty(AppConfig.SERVER_SETTING, address);
        }
        return address;
    }

    /** The server stand-in on the setting's port, started on first use (once per JVM, per sandbox). */
    public static synchronized ServerStandIn server() {
        if (server == null) {
            try {
                server = ServerStandIn.start(URI.create(serverAddress()).getPort());
            } catch (IOException e) {
                throw new UncheckedIOException("cannot start the server stand-in at " + serverAddress(), e);
            }
        }
        return server;
    }

    /** A port on 127.0.0.1 that is free now. */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
