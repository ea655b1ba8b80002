package com.cylalix.qd.plugin_jlsb.equipment;

import java.util.Locale;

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
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * 字节转大写十六进制，null返回""
	 */
	public static String hexEncode(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			String h = Integer.toHexString(data[i] & 0xff);
			if (h.length() < 2) {
				buff.append('0');
			}
			buff.append(h);
		}
		return buff.toString().toUpperCase(Locale.US);
	}
}
