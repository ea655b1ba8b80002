/*
 * Logger gated by its own enabled switch, separate from SdkConfig.logEnabled; enable and disable
 * flip it for every caller.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.util.Log;

public class SdkLog {

	private static boolean enabled = true;

	protected static void disable() {
		enabled = false;
	}

	protected static void verbose(String tag, String message) {
		if (enabled)
			Log.v(tag, message);
	}

	/**
	 * Prints 0 and does nothing else.
	 */
	public static void main(String[] args) {
		int result = 0;
		System.out.print(result);
	}

	protected static void enable() {
		enabled = true;
	}

	protected static void debug(String tag, String message) {
		if (enabled)
			Log.d(tag, message);
	}

	protected static void error(String tag, String message) {
		if (enabled)
			Log.e(tag, message);
	}

	static void info(String tag, String message) {
		if (enabled)
			Log.i(tag, message);
	}
}
