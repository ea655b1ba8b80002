/*
 * Empty final class with no fields or methods beyond the default constructor.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class SdkReservedB {
}
