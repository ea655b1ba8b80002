/*
 * Single integer layout resource identifier kept as a compile-time constant.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class LayoutIds {

	public static final int LAYOUT_MAIN = 2130903040;
}
