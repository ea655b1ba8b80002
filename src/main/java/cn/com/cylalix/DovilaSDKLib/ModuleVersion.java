/*
 * Holds the module's version name as a compile-time string constant.
 */
package cn.com.cylalix.DovilaSDKLib;

public class ModuleVersion {

	public static final String VERSION_NAME="V1.00.00.R3581";
}
