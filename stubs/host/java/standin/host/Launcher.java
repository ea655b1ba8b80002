// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app for a person at the terminal: {@code mvn -q test-compile exec:java}, then type
 * commands (help lists them). Points the app at a server stand-in on a free 127.0.0.1 port and
 * runs {@link LaunchApp} under Robolectric.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (System.getProperty(AppTestBase.SERVER_SETTING) == null) {
            System.setProperty(AppTestBase.SERVER_SETTING, "http://127.0.0.1:" + AppTestBase.freePort());
        }
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        // Robolectric leaves a non-daemon main thread running: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
