package com.cylalix.pSamCardLib;

/**
 * 工具版本
 *
 *
 */
public class ToolVersion
{
	/**
	 * 工具版本号
	 */
	public static final String TOOL_VERSION = "R2580";
	
}
