// Stand-in for the Itron reader SDK (not vendor code), written for this project from how the app
// calls it. The app only obtains a logger; it logs through its own Log class.
package com.itron.android.lib;

public class Logger {

    private Logger() {
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger();
    }
}
