/*
 * Thin wrappers over SecurityUtil. hexEncode upper-cases its lowercase output, and hexDecode
 * passes straight through, so odd-length input throws instead of returning null.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import java.util.Locale;

/**
 * 字节与十六进制文本互转
 */
public class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * 字节转大写十六进制，null返回""
	 */
	public static String hexEncode(byte[] data) {
		return SecurityUtil.bytesToHexString(data).toUpperCase(Locale.US);
	}

	/**
	 * 十六进制转字节（大小写均可）
	 */
	public static byte[] hexDecode(String hex) {
		return SecurityUtil.hexDecode(hex);
	}
}
