/*
 * Forwards hex encoding and decoding to ConversionUtils, giving equipment code a local entry point
 * with no logic of its own.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import com.cylalix.qd.plugin_jlsb.common.utils.ConversionUtils;

/**
 * 设备数据的十六进制转换
 */
public class Utils {

	private Utils() {
	}

	/**
	 * 十六进制转字节（大小写均可），null返回null
	 */
	public static byte[] hexDecode(String hex) {
		return ConversionUtils.hexDecode(hex);
	}

	/**
	 * 字节转大写十六进制，null返回""
	 */
	public static String hexEncode(byte[] data) {
		return ConversionUtils.hexEncode(data);
	}
}
