/*
 * Holds the build tag that DovilaConfig.getVersion appends after its fixed prefix.
 */
package com.talbeno.cat.DovilaConfig;

public class VersionInfo
{
	/*
	 * 当前版本标示
	 */
	public static final String VERSION_TAG = "B3587";
}
