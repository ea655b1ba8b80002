/*
 * Single integer color resource identifier kept as a compile-time constant.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class ColorIds {

	public static final int COLOR_MAIN_PRIMARY = 2131034112;
}
