/*
 * Single integer drawable resource identifier kept as a compile-time constant.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class DrawableIds {

	public static final int ICON_DRAWABLE = 2130837504;
}
