/*
 * Static helpers for the audio link: sample decoding and smoothing, packet framing, a 16-bit CRC
 * and hex dumps. buildPacket and appendCrc produce bytes that isHeaderMatch and verifyCrc check.
 */
package cn.com.cylalix.DovilaSDKLib;

public class AudioUtil {

	public static String apiVersion = "2.0";
	public static String buildVersion = "2.0R1018";
	private static boolean filterEnabled = true;
	public static String debugFilePath;

	public static short bytesToShort(byte low, byte high) {
		// Masking the low byte stops sign extension: low -1 with high 0 gives 255, not -1; low
		// 0x34 with high 0x12 gives 0x1234.
		return (short) ((((int) high) << 8) | (0xff & ((int) low)));
	}

	/**
	 * 相邻采样取平均，平滑信号边沿
	 */
	public static void smoothSamples(short[] audioData, int start, int end) {
		if (!filterEnabled) {
			return;
		}

		// Works in place going forward, so each sum uses the still-unmodified next sample; the
		// last sample in range is kept, e.g. [2,4,8] becomes [3,6,8].
		for (int j = start; j < end - 1; j++) {

			audioData[j] = (short) ((audioData[j] + audioData[j + 1]) >> 1);
		}
	}

	public static boolean isHeaderMatch(byte desired, byte[] buffer) {
		// A buffer of two bytes or fewer never matches; only index 1 is compared.
		if (buffer == null || buffer.length <= 2) {
			return false;
		}
		return desired == buffer[1];
	}

	public static byte[] buildPacket(byte data[], int length, byte header) {
		byte[] packet = new byte[2 + length];
		packet[0] = -1;
		packet[1] = header;
		System.arraycopy(data, 0, packet, 2, length);
		return packet;
	}

	/**
	 * 校验数据
	 * 
	 * @param data
	 * @param length
	 * @return
	 */
	public static boolean verifyCrc(byte[] data, final int length) {
		if (data == null || data.length < 2 || length < 2
				|| length > data.length) {
			return false;
		}
		// A char holds the register as unsigned 16 bits, so right shifts bring in zeros.
		char x = 0xffff;
		// The CRC covers all but the last two bytes, which must hold it low byte first, exactly as
		// appendCrc writes it.
		for (int i = 0; i < length - 2; i++) {
			byte xin = (byte) (data[i] ^ (byte) (x & 0xff));
			byte mixed = (byte) (xin ^ xin << 4);
			x = (char) ((x >> 8) ^ ((mixed & 0xff) << 8)
					^ ((mixed & 0xff) << 3) ^ ((mixed & 0xff) >> 4));
		}
		return (byte) (x & 0xff) == data[length - 2]
				&& (byte) (x >> 8) == data[length - 1];
	}

	/**
	 * 对数组追加校验码
	 * 
	 * @param data
	 * @param length
	 * @return
	 */
	public static byte[] appendCrc(byte[] data, final int length) {
		if (data == null || length > data.length || length < 1) {
			return null;
		}
		char x = 0xffff;
		for (int i = 0; i < length; i++) {
			byte xin = (byte) (data[i] ^ (byte) (x & 0xff));
			byte mixed = (byte) (xin ^ xin << 4);
			x = (char) ((x >> 8) ^ ((mixed & 0xff) << 8)
					^ ((mixed & 0xff) << 3) ^ ((mixed & 0xff) >> 4));
		}
		byte[] result = new byte[length + 2];
		System.arraycopy(data, 0, result, 0, length);
		result[length] = (byte) (x & 0xff);
		result[length + 1] = (byte) (x >> 8 & 0xff);
		return result;
	}

	public static String bytesToHex(byte[] data, int length) {
		StringBuilder sb = new StringBuilder("");
		if (data == null || data.length <= 0 || length <= 0) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

}
