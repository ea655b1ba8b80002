/*
 * Compile-time constant boolean debug switch that is fixed to true.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class DebugFlags {

	public static final boolean ENABLED = true;
}
